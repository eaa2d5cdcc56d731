/*
 * Lays out a printable purchase-return form as a PDF by filling in the hooks of AbstractTranReport
 * around a shared print template. The constructor fixes page size, top margin and file name on
 * that template. initColumns binds the body columns to dataset fields. outputTableSum appends a
 * totals row under the body, and outputReportFoot returns a footer table of process notes and
 * signature boxes. onEndPage draws a header on every page from the dataset's head row, including a
 * Code 128 barcode of the document number and a page counter.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.core.AbstractTranReport;

/*
 * 进货退货单
 */
public class TranBGReport_131001 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranBGReport_131001.class);

    public TranBGReport_131001(HttpServletResponse response) {
        super(response);

        this.getTemplate().setFileName("进货退回单");
        this.getTemplate().setMarginTop(125);
        // Height 297 and width 210 are the A4 proportions that match the "A4" tag printed in the
        // header banner.
        this.getTemplate().setPageHeight(297);
        this.getTemplate().setPageWidth(210);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 5).setAlign("center"));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {

        PdfPCell cell = createDataCell();

        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        //汇总
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The colspans of this row add up to 3+1+1+1+1+1 = 8, one per column declared in
        // initColumns, so the totals line up under their columns.
        cell.setColspan(3);
        tableBody.addCell(cell);

        //数量累计
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // This blank sits under the unit column.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // This blank sits under the unit-price column, which has no meaningful total.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //金额累计
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // This trailing blank fills the remarks column and completes the eight-column row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(10);
        table.setWidthPercentage(100f);
        //指定宽度
        try {
            // Relative widths sum to 95.5. The first column takes 3 parts, the notes columns 15
            // each, and the signature columns about 6 to 7 each. If this call throws, the error is
            // logged and the table is still built and returned.
            table.setWidths(new float[]{3f, 15f, 15f, 15f, 15f, 6f, 6.1f, 6.4f, 7f, 7f});
        } catch (DocumentException e) {
            log.error("{} -> error {}", ds, e.getMessage(), e);
        }
        //居左
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        // Asks iText to keep the whole footer on one page rather than splitting the signature
        // block.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setPhrase(new Paragraph("流程與說明", this.getFont10()));
        cell.setPaddingLeft(3.5f);
        cell.setColspan(1);
        cell.setRowspan(5);
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_UNDEFINED);
        cell.setPhrase(new Paragraph(
                "1.倉庫單位依［AF領料退回單］在ERP系統輸入［BD進貨退回單］並抄寫此BD單號於［AF領料退回單］后,把其中一聊［AF領料退回單］交採購員2.採購員依［AF領料退回單］及BD單號,進系統調閱［BD進貨退回單］,審核單價無誤后執行系統單據確認.\n" +
                        "3.採購列印［進料品質不良退貨單］給採購主管審核-->白聯交財務\n" +
                        "4.物管,財務,採購指定助理或專人當面簽收,若有品質爭議,或請廠商到廠會同品保處理\n" +
                        "5.廠商過來收料後於紅聯上簽名，紅聯採購存檔，藍聯給廠商\n",
                this.getFont10()));
        cell.setRowspan(5);
        // Spanning columns 2 to 5 over five rows leaves exactly columns 6 to 10 for the signature
        // block.
        cell.setColspan(4);
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("廠商\n簽收", this.getFont10()));
        cell.setColspan(1);
        // Each of the five titles spans two rows, and the five blank cells below span three,
        // matching the five-row height of the notes block.
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("財務\n簽收", this.getFont10()));
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("採購\n主管\n", this.getFont10()));
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("採購員", this.getFont10()));
        // This top padding stays on the shared cell, so 制表 and the blank signature cells after it
        // are padded the same way.
        cell.setPaddingTop(7f);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("制表", this.getFont10()));
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        // Only this last cell gets a new border value; earlier cells keep the default. It is a
        // full-width row under the signature block, whose five columns the cells above have filled.
        cell.setBorder(PdfPCell.TOP);
        cell.setColspan(10);
        cell.setRowspan(1);
        table.addCell(cell);

        // A separate cell is used so that none of the borders, spans or padding left on the shared
        // cell apply to this caption row across all ten columns.
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell3.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell3.setBorder(PdfPCell.UNDEFINED);
        cell3.setPaddingTop(5f);
        cell3.setPaddingLeft(-17f);
        cell3.setColspan(10);
        cell3.setPhrase(new Paragraph("白聯：財務, 紅聯：採購，藍聯：廠商", this.getFont10()));
        table.addCell(cell3);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 18, Font.UNDEFINED);
            DataRow head = getTemplate().dataSet().head();


            //页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The header is sized to the printable width between the template's left and right
            // margins. writeSelectedRows needs a total width because the table is placed directly
            // on the page.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The relative widths total 48, so the page-number text gets 11/48 of the width and
            // the total-page image only 2/48.
            table.setWidths(new int[]{19, 16, 11, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("BG04-A4  示例系统  000-00000000", font8_1));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            PdfPCell cell15 = new PdfPCell();
            cell15.setBorder(PdfPCell.UNDEFINED);
            cell15.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell15.setColspan(2);
            // The title spans columns 1 and 2 across three rows. Row two is completed by the page
            // number and the total-page cell, and rows three and four by the two-column barcode
            // cell.
            cell15.setRowspan(3);
            cell15.setPaddingLeft(120f);
            cell15.setPaddingTop(10f);
            cell15.setPhrase(new Paragraph("进料品质不良退货单", font18));
            table.addCell(cell15);


            PdfPCell cell14 = new PdfPCell();
            cell14.setBorder(PdfPCell.UNDEFINED);
            cell14.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell14.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell14.setPhrase(new Paragraph("页码：第" + writer.getPageNumber() + "页 ,", font8));
            table.addCell(cell14);

            // The total-page count is inserted as the image returned by getTotalPage(), not as
            // text, and sits just right of the current page number.
            PdfPCell cell13 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell13.setRight(0);
            table.addCell(cell13);

            PdfPCell cell17 = new PdfPCell();
            cell17.setBorder(PdfPCell.UNDEFINED);
            cell17.setColspan(2);
            cell17.setRowspan(2);
            // The barcode image is built against the under-content canvas, while the finished
            // table is written to the over-content canvas below.
            final PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the head row's TBNo_ value, the same document number for every
            // page.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell17.setImage(image);
            table.addCell(cell17);

            PdfPCell cell16 = new PdfPCell();
            cell16.setBorder(PdfPCell.UNDEFINED);
            cell16.setColspan(4);
            cell16.setPadding(1f);
            // From here each cell spans a full four-column row, or two cells of two columns, so
            // the grid stays complete.
            cell16.setPhrase(new Paragraph(String.format("结算单位：%s  日期：%s 仓库：%s 管理编号：%s",
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_")
            ), font10));
            table.addCell(cell16);

            PdfPCell cell18 = new PdfPCell();
            cell18.setBorder(PdfPCell.UNDEFINED);
            cell18.setColspan(2);
            cell18.setPadding(1f);
            cell18.setPhrase(new Paragraph(String.format("发货供应商：%s %s %s",
                    head.getString("RecName_"),
                    head.getString("ConTact_"),
                    head.getString("Tel1_")), font10));
            table.addCell(cell18);

            PdfPCell cell19 = new PdfPCell();
            cell19.setBorder(PdfPCell.UNDEFINED);
            cell19.setColspan(2);
            cell19.setPadding(1f);
            cell19.setPhrase(new Paragraph(String.format("物流单号：%s",
                    head.getString("FastMail_")
            ), font10));
            table.addCell(cell19);

            PdfPCell cell_ = new PdfPCell();
            cell_.setBorder(PdfPCell.UNDEFINED);
            cell_.setColspan(4);
            cell_.setPadding(1f);
            cell_.setPhrase(new Paragraph(String.format("供应商地址：%s",
                    head.getString("Address_")
            ), font10));
            table.addCell(cell_);


            PdfPCell cell1 = new PdfPCell();
            cell1.setColspan(4);
            cell1.setPadding(1f);
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setPhrase(new Paragraph(String.format("备注说明：%s",
                    head.getString("Remark_")
            ), font10));
            table.addCell(cell1);
            // Rows 0 to 9 cover all eight header rows built above. The top edge is placed 20 units
            // below the page top, starting at the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f, writer.getDirectContent());

        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
