/*
 * Builds a PDF warehouse-receipt notice (进仓通知单) from a master row and its detail lines. The
 * constructor fixes the page geometry, and initColumns registers fourteen columns. createBodyTable
 * draws a two-row header and the detail grid; the first two registered columns are printed as the
 * last two. outputReportFoot adds a totals and signature block with fixed notes, and
 * outputTableSum deliberately adds nothing. onEndPage draws a page header with a page count, a
 * barcode of the document number, supplier, date and remark.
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

public class TranReportAB03_L1 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranReportAB03_L1.class);

    /**
     * Fixes file name, page size and margins on the shared template; the large top margin is the
     * band that onEndPage writes its header into.
     */
    public TranReportAB03_L1(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("进仓通知单");
        getTemplate().setMarginTop(100);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginBottom(10);
        getTemplate().setMarginLeft(18);
    }

    /**
     * Order matters: createBodyTable maps output positions by index and assumes exactly these
     * fourteen columns, with the sign-off and remark columns first so it can move them to the end.
     */
    public void initColumns(PrintTemplate tem) {
        tem.addColumn(new StringColumn("null", "实收数\n仓库签收", 8));
        tem.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
        tem.addColumn(new NumberColumn("It_", "序", 3));
        tem.addColumn(new StringColumn("PurNo_", "采购单号", 12));
        tem.addColumn(new StringColumn("PurIt_", "序", 3));
        tem.addColumn(new StringColumn("PartCode_", "料品编号", 11));
        tem.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16));
        tem.addColumn(new NumberColumn("Num_", "数量", 5));
        tem.addColumn(new StringColumn("StContName_", "仓管员", 7));
        tem.addColumn(new StringColumn("null", "抽样数", 6));
        tem.addColumn(new StringColumn("null", "允收", 5));
        tem.addColumn(new StringColumn("null", "特采", 5));
        tem.addColumn(new StringColumn("null", "拒收", 5));
        tem.addColumn(new StringColumn("null", "品保签名", 5));
    }

    /**
     * Rows use the chinese font at size 10. Header cells are added in declared column order, but
     * data cells and widths are reordered so that columns 0 and 1 appear in positions 12 and 13.
     */
    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        Font font = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPTable tableBody = new PdfPTable(columns.size());
        tableBody.setWidthPercentage(100);
        tableBody.setHorizontalAlignment(Element.ALIGN_LEFT);

        // 第一行
        PdfPCell firstCell = new PdfPCell();
        // The borderless urgency checkbox cell spans 7 columns and the check-result cell spans 5,
        // filling 12 of the 14 slots in the first row; the last two slots are taken by the
        // rowspan-2 titles below.
        firstCell.setBorder(Rectangle.UNDEFINED);
        firstCell.setColspan(7);
        firstCell.setPadding(5);
        firstCell.setPaddingTop(0);
        firstCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        firstCell.setPhrase(new Paragraph("囗特急件      囗急件      囗普件", font));
        tableBody.addCell(firstCell);
        PdfPCell cellCheckResult = new PdfPCell();
        cellCheckResult.setColspan(5);
        cellCheckResult.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellCheckResult.setPhrase(new Paragraph("检验结果", font));
        tableBody.addCell(cellCheckResult);
        // 标题行
        PdfPCell titleCell = new PdfPCell();
        titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        titleCell.setMinimumHeight(20);

        for (Column column : columns) {
            // titleCell is reused for every title, so the rowspan must be reset here or it would
            // carry over from the previous column.
            titleCell.setRowspan(1);
            Paragraph p = new Paragraph(column.getName(), font);
            titleCell.setPhrase(p);
            titleCell.setUseAscender(true);
            titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // The first two declared columns (warehouse sign-off and remark) span both header
            // rows, landing in the two free slots at the right of the first row. The other twelve
            // titles then fill the second row left to right.
            if (column.getName().contains("仓库签收") || "备注".equals(column.getName())) {
                titleCell.setRowspan(2);
            }
            tableBody.addCell(titleCell);
        }

        // 设置页面单元格相对宽度，前两列（仓库签收、备注）放到最后输出
        int widthSum = 0;
        for (Column column : columns)
            widthSum += column.getWidth();
        if (widthSum > 0) {
            // Widths are scaled to percentages. With the declared widths summing to 101, ratio is
            // about 0.99, so the sequence column (width 3) gets about 2.97 and the sign-off column
            // (width 8) gets about 7.92.
            float ratio = 100f / widthSum;
            float[] relativeWidth = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                // Positions 0 to 11 take columns 2 to 13 and positions 12 and 13 take columns 0
                // and 1, matching the header placement above.
                if (i < 12)
                    relativeWidth[i] = columns.get(i + 2).getWidth() * ratio;
                if (i == 12 || i == 13)
                    relativeWidth[i] = columns.get(i - 12).getWidth() * ratio;
            }
            tableBody.setWidths(relativeWidth);
        }
        // One data cell is reused for every value; its phrase and alignment are set again before
        // each add.
        PdfPCell cell = createDataCell();
        dataSet.first();
        // 数据行
        while (dataSet.fetch()) {
            DataRow dataRow = dataSet.current();

            for (int j = 0; j < columns.size(); j++) {
                int dataIndex = 0;
                // Same position-to-column mapping as the widths. For example, j = 0 reads column 2
                // (It_) and j = 12 reads column 0 (the sign-off column).
                if (j < 12)
                    dataIndex = j + 2;
                if (j == 12 || j == 13)
                    dataIndex = j - 12;
                columns.get(dataIndex).setRecord(dataRow);
                String value = columns.get(dataIndex).getValue().toString();
                if (columns.get(dataIndex) instanceof NumberColumn) {
                    // Number columns are reformatted with up to four decimals and no trailing
                    // zeros, so 12.50 prints as 12.5; the value is cast to Double.
                    value = Utils.formatFloat("#.####", (Double) columns.get(dataIndex).getValue());
                }
                cell.setPhrase(new Paragraph(value, font));
                String aling = columns.get(dataIndex).getAlign() == null ? "center" : columns.get(dataIndex).getAlign();
                // Alignment defaults to center unless the column sets one. A code found anywhere
                // inside the listed string, such as PartCode_ or Desc_, is forced left.
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(columns.get(dataIndex).getCode()))
                    aling = "left";
                switch (aling) {
                    case "left":
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        break;
                }
                // A column whose code is contained in PDFImageUrl_ gets a 30 by 30 image loaded
                // from that row field; an empty URL falls back to the text cell.
                if ("PDFImageUrl_".contains(columns.get(dataIndex).getCode())) {
                    String imageUrl = dataRow.getString("PDFImageUrl_");
                    if (!"".equals(imageUrl)) {
                        Image image = Image.getInstance(imageUrl);
                        image.scaleAbsolute(30, 30);
                        tableBody.addCell(image);
                    } else tableBody.addCell(cell);
                } else tableBody.addCell(cell);
            }
        }
        return tableBody;
    }

    /**
     * Left empty so no totals row is added under the body.
     */
    public void outputTableSum(PdfPTable table) {
        // 此总表不需求总的数据
    }

    /**
     * Seven-column footer, kept on one page, holding the quantity total, signature captions, the
     * applicant from the master row and two fixed note blocks.
     */
    public PdfPTable outputReportFoot(DataSet ds) {
        Font fontSum = new Font(getChineseFont(), 8, Font.NORMAL);
        PdfPTable table = new PdfPTable(7);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        // 单头
        DataRow dsMaster = ds.head();

        try {
            table.setWidths(new float[] { 12.5f, 12.5f, 2.9f, 3.1f, 13f, 10f, 8.6f });
        } catch (DocumentException e) {
            // A width failure is only logged, and the footer is still built.
            log.error(e.getMessage(), e);
        }
        // Totals Num_ over the template's dataset, not over ds, which is used only for its head
        // row.
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_");
        sumRecord.run();
        PdfPCell cellName = new PdfPCell();
        cellName.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellName.setPaddingBottom(2);
        cellName.setColspan(1);
        // The first six cells each span two rows. The seventh column instead stacks the purchasing
        // caption over the applicant name.
        cellName.setRowspan(2);
        cellName.setPhrase(new Paragraph("验后暂收", getFont10()));
        table.addCell(cellName);
        cellName.setPhrase(new Paragraph("生效人员", getFont10()));
        table.addCell(cellName);
        cellName.setPhrase(new Paragraph("汇总", getFont10()));
        table.addCell(cellName);
        // 数量合计
        cellName.setPhrase(new Paragraph(Utils.formatFloat("#.####", sumRecord.getDouble("Num_")), getFont10()));
        table.addCell(cellName);
        cellName.setPhrase(new Paragraph("仓管员", getFont10()));
        table.addCell(cellName);
        cellName.setPhrase(new Paragraph("品保", getFont10()));
        table.addCell(cellName);
        cellName.setRowspan(1);
        // The bottom border of the caption and the top border of the name are removed so the two
        // stacked cells read as one box.
        cellName.setBorderWidthBottom(0);
        cellName.setPhrase(new Paragraph("采购", getFont10()));
        table.addCell(cellName);
        cellName.setBorderWidthBottom(0.5f);
        cellName.setBorderWidthTop(0);
        cellName.setPhrase(new Paragraph(dsMaster.getString("AppUser_"), getFont10()));
        table.addCell(cellName);
        PdfPCell cellRemark = new PdfPCell();
        cellRemark.setHorizontalAlignment(Element.ALIGN_TOP);
        cellRemark.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellRemark.setBorder(Rectangle.UNDEFINED);
        cellRemark.setPaddingBottom(2);
        // Borderless full-width rows: a label for the defect notes, then the fixed remarks and
        // distribution text in the size 8 font.
        cellRemark.setColspan(7);
        cellRemark.setPhrase(new Paragraph("缺失说明：", getFont10()));
        table.addCell(cellRemark);
        cellRemark.setPaddingTop(8);
        String strRemark = "備註:1.採購人員於收料時核對資料/數量是否正確.   \n           2.品質判定與檢驗記錄由品檢人員填寫.    \n           3.此表只記結果,如有缺失於缺失說明欄記錄,並針對需有相關尺寸品質記錄部份由品管另行記錄之.\n";
        cellRemark.setPhrase(new Paragraph(strRemark, fontSum));
        table.addCell(cellRemark);
        strRemark = "TQ15-1(第一版)  第一聯(白)品管存檔    第二聯(粉紅)採購存檔     第三聯(黃)財務存檔      第四聯財務(綠)廠商存檔     第五聯(藍)倉庫存檔   存檔期限:正常為一年";
        cellRemark.setPhrase(new Paragraph(strRemark, fontSum));
        table.addCell(cellRemark);
        return table;
    }

    /**
     * Runs at each page end and draws the header table at an absolute position. It reads the
     * master row from the template dataset.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontTitle = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontTitleSmall = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontFileName = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow dsMaster = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width, so the table spans the page width minus
            // the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            // 标题
            PdfPCell cellTitle;
            cellTitle = new PdfPCell();
            cellTitle.setPaddingTop(0);
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setPhrase(new Paragraph("AB03-L1  " + MyConfig.product().pdfSysName() + " 0755-00000000", fontTitleSmall));
            cellTitle.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTitle.setColspan(4);
            table.addCell(cellTitle);
            // 标题
            cellTitle = new PdfPCell();
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTitle.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellTitle.setColspan(2);
            // The file name spans two columns and three rows at the left, beside the page number,
            // total-page image and barcode on the right.
            cellTitle.setRowspan(3);
            cellTitle.setPhrase(new Paragraph(getTemplate().getFileName(), fontFileName));
            table.addCell(cellTitle);
            // 页码
            cellTitle = new PdfPCell();
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTitle.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellTitle.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", fontTitle));
            table.addCell(cellTitle);
            // 总页数
            cellTitle = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setRight(0);
            table.addCell(cellTitle);
            // 单号条码
            cellTitle = new PdfPCell();
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setColspan(2);
            cellTitle.setRowspan(2);
            // A Code 128 barcode of TBNo_ with a bar height of 11 is drawn as an image and placed
            // under the page number.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(dsMaster.getString("TBNo_"));
            code128.setBarHeight(11f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellTitle.setImage(image);
            table.addCell(cellTitle);
            // 发货单位与日期
            cellTitle = new PdfPCell();
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setColspan(4);
            cellTitle.setPadding(1);
            String strTitle = String.format("发货单位：%s　日期：%s　", dsMaster.getString("SupName_"),
                    dsMaster.getFastDate("TBDate_"));
            cellTitle.setPhrase(new Paragraph(strTitle, font10));
            table.addCell(cellTitle);
            cellTitle = new PdfPCell();
            cellTitle.setColspan(4);
            cellTitle.setPadding(1);
            cellTitle.setPaddingTop(5);
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setPhrase(new Paragraph(String.format("备注说明：%s", dsMaster.getString("Remark_")), font10));
            table.addCell(cellTitle);
            // Writes the rows at the left margin, starting 10 units below the top edge of the
            // page, onto the direct content.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // Any failure is rethrown as iText's unchecked ExceptionConverter, because this
            // page-event method cannot throw checked exceptions.
            throw new ExceptionConverter(e);
        }
    }
}
