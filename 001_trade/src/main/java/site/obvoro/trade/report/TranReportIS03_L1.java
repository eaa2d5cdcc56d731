/*
 * Lays out a PDF goods-receipt form on top of AbstractTranReport. The constructor fixes the page
 * size, the margins and the title. initColumns declares fourteen columns, and createBodyTable
 * turns each detail row into table cells under a two-row header. outputReportFoot adds a sign-off
 * block with the num_ total and printed notes, and onEndPage draws a header with the title, page
 * count, barcode and supplier line into the top margin. The column order from initColumns is
 * shared with createBodyTable, which moves the first two columns to the right edge.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranReportIS03_L1 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranReportIS03_L1.class);

    public TranReportIS03_L1(HttpServletResponse response) {
        super(response);
        // 設置頁面參數
        getTemplate().setFileName("进仓通知单");
        // The 100-unit top margin leaves room for the header table that onEndPage writes starting
        // 10 units below the page top.
        getTemplate().setMarginTop(100F);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginBottom(10F);
        getTemplate().setMarginLeft(18F);
    }

    /**
     * createBodyTable depends on this order: columns 0 and 1 are printed at the far right and
     * every other column shifts left by two. Adding or reordering columns here needs the index
     * mapping there changed too.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("null", "实收数\n仓库签收", 8));
        template.addColumn(new StringColumn("remark_", "备注", 10).setAlign("left"));
        template.addColumn(new NumberColumn("it_", "序", 3));
        template.addColumn(new StringColumn("iw_no_", "采购单号", 12));
        template.addColumn(new StringColumn("iw_it_", "序", 3));
        template.addColumn(new StringColumn("OldCode_", "料品编号", 11));
        template.addColumn(new ComplexColumn(new String[] { "desc_", "spec_" }, "品名规格", 16));
        template.addColumn(new NumberColumn("num_", "数量", 5));
        template.addColumn(new StringColumn("StContName_", "仓管员", 7));
        template.addColumn(new StringColumn("null", "抽样数", 6));
        template.addColumn(new StringColumn("null", "允收", 5));
        template.addColumn(new StringColumn("null", "特采", 5));
        template.addColumn(new StringColumn("null", "拒收", 5));
        template.addColumn(new StringColumn("null", "品保签名", 5));
    }

    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet)
            throws DocumentException, IOException {
        Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        // One PDF column per declared column. The first header row fills twelve of them through
        // two spans, and the rowspan-2 headers of columns 0 and 1 take the other two.
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // This cell spans output slots 0–6 (it_ through StContName_). The next cell spans slots
        // 7–11, which are the five inspection columns.
        PdfPCell titleCell = new PdfPCell();
        titleCell.setBorder(Rectangle.UNDEFINED);
        titleCell.setColspan(7);
        titleCell.setPadding(5);
        titleCell.setPaddingTop(0);
        titleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        titleCell.setPhrase(new Paragraph("囗特急件      囗急件      囗普件", font10));
        table.addCell(titleCell);
        PdfPCell checkCell = new PdfPCell();
        checkCell.setColspan(5);
        checkCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        checkCell.setPhrase(new Paragraph("检验结果", font10));
        table.addCell(checkCell);
        PdfPCell headerCell = new PdfPCell();
        headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        headerCell.setMinimumHeight(20);

        // Columns 0 and 1 are added while row one still has two free slots after the 7+5 spans, so
        // they land in slots 12 and 13 and reach down into row two. The other twelve headers then
        // fill row two in order. The rowspan is reset on each pass because the same cell object is
        // reused.
        for (Column column : columns) {
            headerCell.setRowspan(1);
            Paragraph item = new Paragraph(column.getName(), font10);
            headerCell.setPhrase(item);
            headerCell.setUseAscender(true);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            if (column.getName().contains("仓库签收") || "备注".equals(column.getName())) {
                // 將本單元上下合併
                headerCell.setRowspan(2);
            }
            table.addCell(headerCell);
        }

        // 根據設計的列寬來定義打印的相對列寬
        int sumWidth = 0;
        for (Column column : columns)
            sumWidth += column.getWidth();
        // A zero total skips setWidths and leaves the table's default widths.
        if (sumWidth > 0) {
            float xpw = 100f / sumWidth;
            float[] columnWidths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                // Relies on the fourteen-column order from initColumns: slots 0–11 take columns
                // 2–13, and slots 12–13 take columns 0–1.
                if (i < 12)
                    columnWidths[i] = columns.get(i + 2).getWidth() * xpw;
                if (i == 12 || i == 13)
                    columnWidths[i] = columns.get(i - 12).getWidth() * xpw;
            }
            table.setWidths(columnWidths);
        }
        // 准备单元格的样式
        PdfPCell cellStyle = createDataCell();
        // Rewinds to the first row so that every detail row is printed even if the data set was
        // already read.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (int i = 0; i < columns.size(); i++) {
                // Uses the same slot-to-column mapping as the widths, so each value falls under
                // its own header.
                int j = 0;
                if (i < 12)
                    j = i + 2;
                if (i == 12 || i == 13) {
                    j = i - 12;
                }
                columns.get(j).setRecord(record);
                String value = columns.get(j).getValue().toString();
                // Number columns replace the toString result with their value, which is cast to
                // Double and formatted with the pattern #.####.
                if (columns.get(j) instanceof NumberColumn)
                    value = Utils.formatFloat("#.####", (Double) columns.get(j).getValue());
                cellStyle.setPhrase(new Paragraph(value, font10));
                String aling = columns.get(j).getAlign() == null ? "center" : columns.get(j).getAlign();
                // This is a substring search in the semicolon list, so any code found anywhere in
                // it is left-aligned, overriding the column's own alignment.
                if ("part_code_;desc_spec_;desc_;spec_".contains(columns.get(j).getCode()))
                    aling = "left";

                switch (aling) {
                case "left":
                    cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                    break;
                case "right":
                    cellStyle.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    break;
                default:
                    cellStyle.setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                // Uses the same substring test. A matching column shows the row's PDFImageUrl_
                // image at 30 by 30 instead of text, and falls back to the text cell when the URL
                // is empty.
                if ("PDFImageUrl_".contains(columns.get(j).getCode())) {
                    String imageUrl = record.getString("PDFImageUrl_");
                    if (!"".equals(imageUrl)) {
                        Image image = Image.getInstance(imageUrl);
                        image.scaleAbsolute(30, 30);
                        table.addCell(image);
                    } else {
                        table.addCell(cellStyle);
                    }
                } else {
                    table.addCell(cellStyle);
                }
            }
        }
        return table;
    }

    /**
     * Emits no sum row under the body; the num_ total is printed by outputReportFoot instead.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
        // Seven columns: six rowspan-2 cells across two rows, plus a last column that stacks a
        // label cell over the creator's name.
        PdfPTable table = new PdfPTable(7);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the whole footer block on one page instead of splitting it.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        try {
            // A width error is only logged, and the footer is still returned with default widths.
            table.setWidths(new float[] { 12.5f, 12.5f, 2.9f, 3.1f, 13.0f, 10.0f, 8.6f });
        } catch (DocumentException e) {
            log.error(e.getMessage(), e);
        }

        // 加總合計欄
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("num_");
        sum.run();

        PdfPCell summaryCell = new PdfPCell();
        summaryCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        summaryCell.setPaddingBottom(2F);
        summaryCell.setColspan(1);

        // Rowspan 2 stays set for the next six cells, so they fill slots 0–5 across both footer
        // rows.
        summaryCell.setRowspan(2);
        summaryCell.setPhrase(new Paragraph("验后暂收", getFont10()));
        table.addCell(summaryCell);
        summaryCell.setPhrase(new Paragraph("生效人员", getFont10()));

        table.addCell(summaryCell);

        summaryCell.setPhrase(new Paragraph("汇总", getFont10()));
        table.addCell(summaryCell);
        summaryCell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("num_")), getFont10()));

        table.addCell(summaryCell);
        summaryCell.setPhrase(new Paragraph("仓管员", getFont10()));

        table.addCell(summaryCell);

        summaryCell.setPhrase(new Paragraph("品保", getFont10()));
        table.addCell(summaryCell);

        // Slot 6 goes back to rowspan 1. The label cell drops its bottom border and the name cell
        // below drops its top border, so the two read as one box.
        summaryCell.setRowspan(1);
        summaryCell.setBorderWidthBottom(0F);
        summaryCell.setPhrase(new Paragraph("采购", getFont10()));
        table.addCell(summaryCell);

        // The bottom border is restored because the reused cell still carries the 0 width set for
        // the label.
        summaryCell.setBorderWidthBottom(0.5F);
        summaryCell.setBorderWidthTop(0F);
        summaryCell.setPhrase(new Paragraph(head.getString("create_name_"), getFont10()));
        table.addCell(summaryCell);

        // Full-width borderless rows: a heading line for missing-item remarks, then two
        // small-print note lines.
        PdfPCell noteCell = new PdfPCell();
        noteCell.setHorizontalAlignment(Element.ALIGN_TOP);
        noteCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        noteCell.setBorder(Rectangle.UNDEFINED);
        noteCell.setPaddingBottom(2F);
        noteCell.setColspan(7);
        noteCell.setPhrase(new Paragraph("缺失说明：", getFont10()));
        table.addCell(noteCell);
        // Set after the heading is added, so only the two note rows get the extra top padding.
        noteCell.setPaddingTop(8F);
        String text = "備註:1.採購人員於收料時核對資料/數量是否正確.   \n           2.品質判定與檢驗記錄由品檢人員填寫.    \n           3.此表只記結果,如有缺失於缺失說明欄記錄,並針對需有相關尺寸品質記錄部份由品管另行記錄之.\n";
        noteCell.setPhrase(new Paragraph(text, font8));
        table.addCell(noteCell);
        text = "TQ15-1(第一版)  第一聯(白)品管存檔    第二聯(粉紅)採購存檔     第三聯(黃)財務存檔      第四聯財務(綠)廠商存檔     第五聯(藍)倉庫存檔   存檔期限:正常為一年";
        noteCell.setPhrase(new Paragraph(text, font8));
        table.addCell(noteCell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8Alt = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            // The header reads the template's head row, not a row passed in, because this callback
            // gets only the writer and the document.
            DataRow head = getTemplate().dataSet().head();

            // Relative widths 19:15:13:2 across the space between the margins. Row 0 is the
            // full-width code line. Rows 1–3 hold the title in slots 0–1, the page number and
            // total-page image in slots 2–3 of row 1, and the barcode below them in rows 2–3. Rows
            // 4 and 5 are the supplier/date line and the remark line.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell headCell = new PdfPCell();
            headCell.setPaddingTop(0);
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setPhrase(new Paragraph("IS03-L1  " + MyConfig.product().pdfSysName() + " 000-00000000", font8Alt));
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setColspan(4);
            table.addCell(headCell);

            PdfPCell fileNameCell = new PdfPCell();
            fileNameCell.setBorder(Rectangle.UNDEFINED);
            fileNameCell.setHorizontalAlignment(Element.ALIGN_TOP);
            fileNameCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            fileNameCell.setColspan(2);
            fileNameCell.setRowspan(3);
            fileNameCell.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
            table.addCell(fileNameCell);

            PdfPCell pageNumberCell = new PdfPCell();
            pageNumberCell.setBorder(Rectangle.UNDEFINED);
            pageNumberCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pageNumberCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer; the total follows in the next cell as
            // the image from getTotalPage().
            pageNumberCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(pageNumberCell);

            PdfPCell totalPageCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            totalPageCell.setBorder(Rectangle.UNDEFINED);
            totalPageCell.setRight(0);
            table.addCell(totalPageCell);

            PdfPCell barcodeCell = new PdfPCell();
            barcodeCell.setBorder(Rectangle.UNDEFINED);
            barcodeCell.setColspan(2);
            barcodeCell.setRowspan(2);
            // The barcode image is built against the under-content layer and encodes the head's
            // tb_no_. The null colours leave the library defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // 设置要生成条形码的文字
            code128.setCode(head.getString("tb_no_"));
            // 设置条形码高度
            code128.setBarHeight(11);
            // 生成条形码图片
            Image image1 = code128.createImageWithBarcode(cb, null, null);
            barcodeCell.setImage(image1);
            table.addCell(barcodeCell);

            PdfPCell splLine1 = new PdfPCell();
            splLine1.setBorder(Rectangle.UNDEFINED);
            splLine1.setColspan(4);
            splLine1.setPadding(1);
            // The separators inside the format string are full-width spaces.
            String text1 = String.format("发货单位：%s　日期：%s　", head.getString("supName"), head.getFastDate("tb_date_"));
            splLine1.setPhrase(new Paragraph(text1, font10));
            table.addCell(splLine1);

            PdfPCell splLine2 = new PdfPCell();
            splLine2.setColspan(4);
            splLine2.setPadding(1);
            splLine2.setPaddingTop(5);
            splLine2.setBorder(Rectangle.UNDEFINED);
            splLine2.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("remark_")), font10));
            table.addCell(splLine2);

            // Writes the table at the left margin, 10 units below the page top, onto the content
            // over the page, so the header sits inside the 100-unit top margin set in the
            // constructor.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            // The exception is wrapped because onEndPage declares no checked exceptions, so image,
            // font and width errors surface unchecked.
            throw new ExceptionConverter(de);
        }
    }
}
