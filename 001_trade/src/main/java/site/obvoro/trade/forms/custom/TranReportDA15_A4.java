/*
 * Renders an A4 outsourcing purchase order as a PDF through the `AbstractTranReport` hooks it
 * overrides. `initColumns` defines six columns, and `createBodyTable` turns them into a header
 * row, one data row per record and a remark row beneath each. `outputTableSum` appends a totals
 * row, and `outputReportFoot` builds the delivery-terms and signature block. `onEndPage` draws a
 * letterhead at a fixed position near the page top, so the large top margin set in the constructor
 * keeps body content from overlapping it. All of these read the same template data set, with the
 * head row supplying order-level fields.
 */
package site.obvoro.trade.forms.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranReportDA15_A4 extends AbstractTranReport {

    public TranReportDA15_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("外加工订单");
        // A top margin of 300 reserves the band where `onEndPage` writes the letterhead; shrinking
        // it would let body rows print under the header. Width and height 210 by 297 are the A4
        // proportions.
        getTemplate().setMarginTop(300f);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate reportInfo) {
        // Widths here are relative weights, not absolute sizes. They sum to 29, so
        // `createBodyTable` gives Spec_ 13 × 100 / 29 ≈ 44.8% of the table and It_ 2 × 100 / 29 ≈
        // 6.9%.
        reportInfo.addColumn(new StringColumn("It_", "序", 2));
        reportInfo.addColumn(new StringColumn("Desc_", "产品规格", 5));
        reportInfo.addColumn(new StringColumn("Spec_", "性能/公差", 13));
        reportInfo.addColumn(new NumberColumn("Num_", "数量\nPCS", 3));
        // Unit price is a `StringColumn`, so it is printed as-is rather than through the numeric
        // format, and it is not among the summed fields.
        reportInfo.addColumn(new StringColumn("OriUP_", "含税单价\n(元)", 3));
        reportInfo.addColumn(new NumberColumn("OriAmount_", "金额\n(元)", 3));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // A single cell object is reused for all four totals cells; `PdfPTable.addCell` copies the
        // cell, so changing its phrase and colspan afterwards does not affect cells already added.
        PdfPCell cell = createDataCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setBorderWidthBottom(0.5f);
        cell.setPadding(10);
        SumRecord sum = new SumRecord(super.getTemplate().dataSet());
        // 数据汇总
        sum.addField("Num_", "OriAmount_");
        // Only Num_ and OriAmount_ are totalled over the template data set.
        sum.run();
        String amount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        // 汇总打印输出
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("     TOTAL：", getFont10()));
        // The colspans 3 + 1 + 1 + 1 add up to the six body columns, so the totals fill exactly
        // one row. The label spans the first three columns, the quantity sits under Num_, a blank
        // sits under unit price, and the amount sits under OriAmount_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(amount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        //设置footer表格
        Font f10 = new Font(super.getChineseFont(), 12, Font.NORMAL);
        // This is a two-column table: one full-width terms cell, then buyer and supplier signature
        // cells side by side.
        PdfPTable tbFooter = new PdfPTable(2);
        tbFooter.setWidthPercentage(100f);
        tbFooter.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together stops the terms and signature lines from being split across a page break.
        tbFooter.setKeepTogether(true);
        DataRow head = dataSet.head();
        //添加footer内容
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);
        cellFoot.setPaddingTop(8f);
        cellFoot.setPaddingBottom(2f);
        // The terms cell spans both columns; the colspan is reset to 1 further down for the two
        // signature cells.
        cellFoot.setColspan(2);
        String msg = "交货日期：%s送我厂仓库入库。\n" +
                "包装：由我厂负责检验，数量按出库计算.\n" +
                "付款方式：发货后下月开票，收到票后下月10号付款\n" +
                "如确认此单，须在收到传真后24小时内签加回。传真：0000-12340004\n";
        // The single %s in the first line is filled with the head row's ReceiveDate_ as the
        // delivery date.
        String msgFormat = String.format(msg, head.getFastDate("ReceiveDate_"));
        cellFoot.setPhrase(new Paragraph(msgFormat, f10));
        tbFooter.addCell(cellFoot);
        // 需方与供方签字栏
        cellFoot.setColspan(1);
        cellFoot.setPhrase(new Paragraph(String.format("需方：%s", head.getString("OurCorpName_")), f10));
        tbFooter.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph("供方：", f10));
        tbFooter.addCell(cellFoot);

        return tbFooter;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The font variable named f10 is created at size 12, the same size as f12.
            Font f10 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);

            // Header values come from the head row of the same data set the body uses, so every
            // page repeats the same order details.
            DataRow head = super.getTemplate().dataSet().head();

            //页首
            //参数是表格的列数
            PdfPTable tbHeader = new PdfPTable(2);
            //表格单元格的最小高度
            tbHeader.getDefaultCell().setMinimumHeight(5f);
            //设置表格的总宽度
            tbHeader.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());

            //设置每列的宽度
            tbHeader.setWidths(new int[]{16, 18});

            //添加header内容
            PdfPCell cellHeard = new PdfPCell();
            //设置表格内容居中
            cellHeard.setBorder(Rectangle.UNDEFINED);
            // Only these first two cells are centred and span both columns (the company name
            // lines). The contact cells below come from a separate unaligned cell object.
            cellHeard.setHorizontalAlignment(Rectangle.ALIGN_CENTER);

            cellHeard.setPhrase(new Paragraph(head.getString("OurCorpName_"), f16));
            cellHeard.setColspan(2);
            tbHeader.addCell(cellHeard);
            cellHeard.setPhrase(new Paragraph("Example Trading Co., Ltd.", f12));
            cellHeard.setColspan(2);
            tbHeader.addCell(cellHeard);

            PdfPCell cell = new PdfPCell();
            cell.setPadding(5f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("电话：86-000-12340001、12340002", f10));
            // Contact cells fill the two columns in pairs, Chinese on the left and English on the
            // right.
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph("Tel：86-000-12340001、12340002", f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph("传真：86-000-12340003     12340004", f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph("Fax：86-000-12340003    12340004", f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph("E-mail：sales@company.example", f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph("Website：www.company.example", f10));
            tbHeader.addCell(cell);

            // The bottom border is set only from the address pair onward, drawing a rule under the
            // letterhead contact block.
            cell.setBorderWidthBottom(1f);
            cell.setPhrase(new Paragraph("地址：示例省示例市示例镇示例工业区", f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph("Address：Sample Industry Zone, Sample Town, Sample Province,P.R.of.China", f10));
            tbHeader.addCell(cell);

            // A fresh cell object is created so the address row's bottom border does not carry
            // over to the order details.
            cell = new PdfPCell();
            cell.setPadding(5f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("TO：%s", head.getString("SupName_")), f10));
            tbHeader.addCell(cell);
            // This prints the current date at render time, not a date from the order record.
            cell.setPhrase(new Paragraph(String.format("Date：%s", new FastDate()), f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph(String.format("Fax No：%s", head.getString("Tel_")), f10));
            tbHeader.addCell(cell);
            // The page number comes from the writer, so each page shows its own number.
            cell.setPhrase(new Paragraph(String.format("Page：%s", writer.getPageNumber()), f10));
            tbHeader.addCell(cell);
            cell.setPhrase(new Paragraph(String.format("From：%s", head.getString("SalesName")), f10));
            tbHeader.addCell(cell);

            // The order-number cell spans two rows in the right column. The next cell, the fixed
            // fax number, therefore lands in the left column of the following row.
            cell.setRowspan(2);
            cell.setPaddingTop(15f);
            cell.setPhrase(new Paragraph(String.format("订单编号：%s/%s", head.getString("TBNo_"), head.getString("ManageNo_")), f10));
            tbHeader.addCell(cell);
            cell.setPaddingTop(5f);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph(String.format("Fax No：0000-12340004"), f10));
            tbHeader.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(String.format("订　　　　　　单"), f16));
            cell.setColspan(2);
            tbHeader.addCell(cell);

            //把页眉写到pdf档中
            tbHeader.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), (document.getPageSize().getHeight() - 40), writer.getDirectContent());
        } catch (Exception e) {
            // `onEndPage` cannot throw checked exceptions, so failures are rethrown as iText's
            // unchecked `ExceptionConverter`.
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        Font f10 = new Font(getChineseFont(), 12, Font.NORMAL);
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Marking the first row as a header makes the column titles repeat on every page the table
        // spans.
        table.setHeaderRows(1);
        // 列头
        PdfPCell cellStyle = new PdfPCell();
        cellStyle.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellStyle.setMinimumHeight(20);
        for (Column column : columns) {
            Paragraph item = new Paragraph(column.getName(), f10);
            cellStyle.setPhrase(item);
            cellStyle.setUseAscender(true);
            cellStyle.setBorder(Rectangle.UNDEFINED);
            cellStyle.setBorderWidthBottom(0.5f);
            cellStyle.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cellStyle);
        }
        // 设置各列宽度及百分比
        int width = 0;
        for (Column column : columns) {
            width += column.getWidth();
        }
        // With a zero total weight, no widths are set and the table keeps its default equal
        // columns instead of dividing by zero.
        if (width > 0) {
            float precent = 100f / width;
            float[] widths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                widths[i] = columns.get(i).getWidth() * precent;
            }
            table.setWidths(widths);
        }
        // 数据
        cellStyle = super.createDataCell();
        // The data cell is reused for every value, with a minimum height of 48 to keep item rows
        // tall.
        cellStyle.setMinimumHeight(48);
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (Column column : columns) {
                column.setRecord(record);
                String value = column.getValue().toString();
                if (column instanceof NumberColumn) {
                    // Number columns are reformatted with up to four decimals, replacing the plain
                    // `toString` value taken just above.
                    value = Utils.formatFloat("#.####", (Double) column.getValue());
                }
                cellStyle.setPhrase(new Paragraph(value, f10));
                cellStyle.setBorder(Rectangle.UNDEFINED);
                String aling = column.getAlign() == null ? "center" : column.getAlign();
                // Codes found in this semicolon-joined string are forced to centre even if the
                // column declares left or right alignment. Since a null alignment already defaults
                // to centre, this only changes columns with an explicit alignment.
                if ("PartCode_;Desc_;Spec_".indexOf(column.getCode()) > -1) {
                    aling = "center";
                }
                switch (aling) {
                    case "left":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cellStyle.setHorizontalAlignment(Element.ALIGN_CENTER);
                        break;
                }
                table.addCell(cellStyle);
            }

            // 备注行
            PdfPCell remarkCell = super.createDataCell();
            // Each record is followed by a remark row spanning all columns, so every item takes
            // two table rows. Its bottom border is the only rule between items, because the data
            // cells above have no border.
            remarkCell.setColspan(columns.size());
            remarkCell.setBorder(Rectangle.UNDEFINED);
            remarkCell.setBorderWidthBottom(0.5f);
            remarkCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            remarkCell.setPhrase(new Paragraph(record.getString("Remark_"), f10));
            table.addCell(remarkCell);

        }
        return table;
    }

}
