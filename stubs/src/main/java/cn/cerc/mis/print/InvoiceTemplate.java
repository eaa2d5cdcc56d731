package cn.cerc.mis.print;

import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;

/**
 * Stand-in for the framework's InvoiceTemplate (outside code): the narrow slip of a cashier's shift hand-over
 * (交接班单), one label and value per line, read from the current record of the data set.
 */
public class InvoiceTemplate extends PrintTemplate {
    private static final String[][] LINES = { { "TBNo_", "交接单号" }, { "AppName_", "值班人员" },
            { "AppDate_", "开始时间" }, { "UpdateDate_", "结束时间" }, { "OriAmount_", "营业款" },
            { "CashAmount_", "现金合计" }, { "OtherAmount_", "银联合计" }, { "FreeAmount_", "赠送合计" },
            { "PreAmount_", "预约合计" }, { "EndAmount_", "交接金额" }, { "Remark_", "备注" } };

    public InvoiceTemplate() {
        setFileName("交接班单");
        setPageWidth(80);
        setPageHeight(140);
        setMarginTop(10);
        setMarginBottom(10);
        setMarginLeft(8);
        setMarginRight(8);
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        Font titleFont = new Font(getChineseFont(), 12, Font.BOLD);
        Font font = new Font(getChineseFont(), 9, Font.NORMAL);
        Paragraph title = new Paragraph(getFileName(), titleFont);
        title.setAlignment(Element.ALIGN_CENTER);
        title.setSpacingAfter(6);
        document.add(title);
        if (dataSet() == null || dataSet().size() == 0)
            return;
        DataRow record = dataSet().current() != null ? dataSet().current() : dataSet().records().get(0);
        PdfPTable table = new PdfPTable(new float[] { 2, 3 });
        table.setWidthPercentage(100);
        for (String[] line : LINES) {
            if (!record.exists(line[0]))
                continue;
            PdfPCell label = new PdfPCell(new Paragraph(line[1] + "：", font));
            label.setBorder(Rectangle.NO_BORDER);
            table.addCell(label);
            PdfPCell value = new PdfPCell(new Paragraph(record.getString(line[0]), font));
            value.setBorder(Rectangle.NO_BORDER);
            table.addCell(value);
        }
        document.add(table);
    }
}
