/*
 * Lays out the PDF for a purchase return slip on a 210 by 297 page. initColumns defines eight
 * detail columns, and outputTableSum appends a totals row under them. outputReportFoot builds the
 * procedure-notes and signature block, and onEndPage draws the header at each page end. The header
 * reads the head row of the template's DataSet, and the totals are summed over its detail rows, so
 * that data must be loaded before rendering. The large top margin set in the constructor leaves
 * room for the header, which onEndPage writes at fixed coordinates.
 */
package site.obvoro.trade.forms.export;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.core.AbstractTranReport;

public class TranBGReport_234015 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranBGReport_234015.class);

    /**
     * Sets the file name and page size on the shared template; the top margin of 125 keeps the
     * detail table clear of the header block that onEndPage draws starting 20 units below the
     * page's top edge.
     */
    public TranBGReport_234015(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("进货退回单");
        getTemplate().setMarginTop(125);
        getTemplate().setPageHeight(297);
        getTemplate().setPageWidth(210);
    }

    @Override
    public void initColumns(PrintTemplate column) {
        // Column order fixes the cell order in outputTableSum: there are eight columns, so the
        // colspans of the totals row must add up to eight in this same order.
        column.addColumn(new StringColumn("It_", "序", 2));
        column.addColumn(new StringColumn("PartCode_", "料品编号", 5).setAlign("center"));
        // A single column shows both the Desc_ and Spec_ fields under one heading.
        column.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        column.addColumn(new NumberColumn("Num_", "数量", 3));
        column.addColumn(new StringColumn("Unit_", "单位", 3));
        column.addColumn(new NumberColumn("OriUP_", "单价", 3));
        column.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        column.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One data cell object is reused for the whole row, so alignment and colspan left from one
        // addCell carry into the next unless set again, which is why every step resets colspan.
        PdfPCell cell = this.createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the template's detail records; run must be
        // called before getDouble reads a total.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the first three columns (序, 料品编号, 品名规格), so the quantity total lands
        // under 数量; the spans 3+1+1+1+1+1 add up to the eight columns from initColumns.
        cell.setColspan(3);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // Blank cells go under 单位 and then 单价, because only quantities and amounts are totalled.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER); // 对齐方式
        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        // The amount total goes under 金额, and one more blank under 备注 closes the eight-column row.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Ten columns: column 0 holds the heading, columns 1 to 4 the numbered procedure text, and
        // columns 5 to 9 the five signature boxes.
        PdfPTable table = new PdfPTable(10);
        table.setWidthPercentage(100);
        try {
            // Ten relative widths to match the column count; the four 15s give the procedure text
            // 60 of the 95.5 total.
            table.setWidths(new float[]{3, 15, 15, 15, 15, 6, 6.1f, 6.4f, 7, 7});
        } catch (DocumentException e) {
            // A width error is only logged; the method still builds and returns the table.
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐方式
        table.setKeepTogether(true);// 一页遍排版完成
        // One cell is reused throughout, so the 3.5 left padding set for the first cell and the 7
        // top padding set for 採購員 stay on every cell added after them.
        PdfPCell cell2 = new PdfPCell();

        /////// 进料质量不良退回单流程与说明///////////
        cell2.setPhrase(new Paragraph("流程與說明", getFont10()));
        cell2.setPaddingLeft(3.5f);
        cell2.setColspan(1);
        // Rowspan 5 makes the heading run the full height of the block: two label rows plus three
        // blank signing rows.
        cell2.setRowspan(5);
        table.addCell(cell2);

        cell2.setHorizontalAlignment(Element.ALIGN_UNDEFINED);
        cell2.setPhrase(new Paragraph("1.倉庫單位依［AF領料退回單］在ERP系統輸入［BD進貨退回單］並抄寫此BD單號於［AF領料退回單］后,把其中一聊［AF領料退回單］交採購員"
                + "2.採購員依［AF領料退回單］及BD單號,進系統調閱［BD進貨退回單］,審核單價無誤后執行系統單據確認."
                + "\n3.採購列印［進料品質不良退貨單］給採購主管審核-->白聯交財務"
                + "\n4.物管,財務,採購指定助理或專人當面簽收,若有品質爭議,或請廠商到廠會同品保處理"
                + "\n5.廠商過來收料後於紅聯上簽名，紅聯採購存檔，藍聯給廠商"
                + "\n", getFont10()));

        // Colspan 4 fills columns 1 to 4 beside the heading for the same five rows.
        cell2.setRowspan(5);
        cell2.setColspan(4);
        table.addCell(cell2);

        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph("廠商\n簽收", getFont10()));
        cell2.setColspan(1);
        // Each role label takes two rows in one of columns 5 to 9, and the five labels fill those
        // columns from left to right.
        cell2.setRowspan(2);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("財務\n簽收", getFont10()));
        cell2.setColspan(1);
        cell2.setRowspan(2);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("採購\n主管\n", getFont10()));
        cell2.setColspan(1);
        cell2.setRowspan(2);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("採購員", getFont10()));
        cell2.setPaddingTop(7f);
        cell2.setColspan(1);
        cell2.setRowspan(2);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("制表", getFont10()));
        cell2.setColspan(1);
        cell2.setRowspan(2);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph(""));
        cell2.setColspan(1);
        // Five blank cells of rowspan 3 sit under the five labels and fill rows 2 to 4 as signing
        // space; their count must match the labels, or the full-width row below would not start at
        // column 0.
        cell2.setRowspan(3);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph(""));
        cell2.setColspan(1);
        cell2.setRowspan(3);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph(""));
        cell2.setColspan(1);
        cell2.setRowspan(3);
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(""));
        cell2.setColspan(1);
        cell2.setRowspan(3);
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph(""));
        cell2.setColspan(1);
        cell2.setRowspan(3);
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(""));

        // Only this last blank cell is limited to a top border. All the cells before it kept the
        // default full border. It is a full-width row under the signature block, whose five
        // columns the cells above have filled.
        cell2.setBorder(Rectangle.TOP);
        cell2.setColspan(10);
        cell2.setRowspan(1);
        table.addCell(cell2);

        PdfPCell cell = new PdfPCell();
        // A borderless note row spans all ten columns; the left padding of -17 pulls the text left
        // of the cell edge.
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setPaddingLeft(-17);
        cell.setColspan(10);
        cell.setPhrase(new Paragraph("白聯：財務, 紅聯：採購，藍聯：廠商", getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Builds the header as an absolutely positioned table; any failure is rethrown wrapped in
     * ExceptionConverter, which is unchecked, because this callback declares no checked
     * exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.UNDEFINED);
            // Every header field comes from the head row of the template's DataSet, so each page
            // repeats the same values and only the page number changes.
            DataRow head = getTemplate().dataSet().head();
            // 表格 4列
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // A fixed total width, the page width minus the left and right margins, is needed
            // because writeSelectedRows places the table at absolute coordinates instead of in the
            // text flow.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The widths 19:16:11:2 make 48 parts; the narrow last column holds the total-page
            // image.
            table.setWidths(new int[]{19, 16, 11, 2});
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);

            // Row 0 is a right-aligned form-code line across all four columns.
            cell.setPhrase(new Paragraph("BG04-A4  示例系统  000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);

            cell.setColspan(2);
            // The title spans columns 0 and 1 over rows 1 to 3, so the next two cells fill columns
            // 2 and 3 of row 1, and the barcode later fills the same columns in rows 2 and 3.
            cell.setRowspan(3);
            cell.setPaddingLeft(120);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph("进料品质不良退货单", f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page-number text ends with a comma, and the image from getTotalPage sits in the
            // next cell to its right.
            cell.setPhrase(new Paragraph("页码：第" + writer.getPageNumber() + "页 ,", f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setRight(0.0f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the head's TBNo_ value as Code 128 with a bar height of 12,
            // drawn against the under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(img);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1.0f);

            // Row 4 spans all four columns with the settlement party, date, warehouse and
            // management number, each filled into a %s slot from the head row.
            String text = String.format("结算单位：%s  日期：%s 仓库：%s 管理编号：%s",
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_")
            );
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1.0f);

            // Row 5 splits in two: supplier name, contact and phone in columns 0 and 1, and the
            // logistics number in columns 2 and 3.
            cell.setPhrase(new Paragraph(String.format(
                            "发货供应商：%s %s %s",
                            head.getString("RecName_"),
                            head.getString("ConTact_"),
                            head.getString("Tel1_")),
                    f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1.0f);
            cell.setPhrase(new Paragraph(String.format("物流单号：%s",
                            head.getString("FastMail_")),
                    f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1.0f);
            cell.setPhrase(new Paragraph(String.format("供应商地址：%s",
                            head.getString("Address_")),
                    f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1.0f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s",
                            head.getString("Remark_")),
                    f10));
            table.addCell(cell);

            // The bound of 9 covers all eight rows built above (0 to 7); the table is drawn at the
            // left margin with its top 20 below the page top, on the direct content layer over the
            // body.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
