/*
 * Builds the PDF layout for a purchase-return slip. The constructor sets the template's file name,
 * top margin and a 210 by 297 page. initColumns declares the detail columns, and outputTableSum
 * closes the detail table with a row totalling Num_ and OriAmount_ over the template's data set.
 * outputReportFoot returns a ten-column table of process notes and signature boxes. onEndPage
 * draws the header on every page from the data set's head row: title, page number, a Code 128
 * barcode of TBNo_, and supplier, warehouse and logistics fields.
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

public class TranIGReport_231229 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranIGReport_231229.class);

    public TranIGReport_231229(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("进货退回单");
        // The wide top margin keeps body content clear of the header table, which onEndPage draws
        // downward from 20 points below the page top.
        getTemplate().setMarginTop(125f);
        getTemplate().setPageHeight(297);
        getTemplate().setPageWidth(210);
    }

    /**
     * Column widths are relative: 2+5+20+3+3+3+3+10 = 49, so the name/spec column gets 20/49,
     * about 41% of the row, and the sequence column about 4%.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // 此处定义表格的宽度所占比例,可以根据实际情况进行调整
        template.addColumn(new StringColumn("PartCode_", "料品编号", 5).setAlign("center"));
        // One column that shows both Desc_ and Spec_ under a single heading.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Appends one totals row whose cell spans add up to 3+1+1+1+1+1 = 8, the number of columns
     * initColumns declares, so each sum lands under its own column.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 自定义打印合计栏
        PdfPCell dataCell = createDataCell();
        // 处理合计栏
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // run() must come before getDouble, since the sums over every row of the data set are only
        // computed there.
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Spans the sequence, part-code and name/spec columns so the quantity total sits under
        // Num_.
        dataCell.setColspan(3);
        // addCell stores a copy of the cell, so changing dataCell afterwards does not alter cells
        // already added; settings such as alignment do carry over to later copies.
        tableBody.addCell(dataCell);

        //汇总数量
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph("", getFont10()));
        String sumNumber = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        dataCell.setPhrase(new Paragraph(sumNumber, getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        // Blank cells fill the unit and unit-price columns between the two totals.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(""));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        //小计总额
        dataCell.setPhrase(new Paragraph("", getFont10()));
        String sumAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        dataCell.setPhrase(new Paragraph(sumAmount, getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        // Trailing blank under the remark column completes the eighth column of the row.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
    }

    /**
     * Footer grid: column 0 holds a five-row label, columns 1 to 4 a five-row note block, and
     * columns 5 to 9 two-row signature headings above three-row blank signing boxes. A borderless
     * full-width line follows.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 流程与说明
        PdfPTable tableFoot = new PdfPTable(10);
        tableFoot.setWidthPercentage(100f);
        try {
            // 设置宽度
            tableFoot.setWidths(new float[]{3, 15, 15, 15, 15, 6, 6.1F, 6.4F, 7, 7});
        } catch (DocumentException e) {
            // setWidths throws when the array length differs from the column count; the error is
            // only logged, and the table keeps its default equal widths.
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the whole footer to the next page rather than split it.
        tableFoot.setKeepTogether(true);

        PdfPCell cellLabel = new PdfPCell();
        cellLabel.setPhrase(new Paragraph("流程與說明", getFont10()));
        cellLabel.setPaddingLeft(3.5f);
        cellLabel.setColspan(1);
        // The rowspan of 5 equals the five rows taken by the note block and the signature columns
        // (2 heading rows plus 3 blank rows).
        cellLabel.setRowspan(5);
        tableFoot.addCell(cellLabel);

        // The same cell object is reused for every footer cell, so padding, alignment and spans
        // set here persist into later copies unless reset.
        cellLabel.setHorizontalAlignment(Element.ALIGN_UNDEFINED);
        cellLabel.setPhrase(new Paragraph("" +
                "1.倉庫單位依［AF領料退回單］在ERP系統輸入［BD進貨退回單］並抄寫此BD單號於［AF領料退回單］后,把其中一聊［AF領料退回單］交採購員2.採購員依［AF領料退回單］及BD單號,進系統調閱［BD進貨退回單］,審核單價無誤后執行系統單據確認.\n" +
                "3.採購列印［進料品質不良退貨單］給採購主管審核-->白聯交財務\n" +
                "4.物管,財務,採購指定助理或專人當面簽收,若有品質爭議,或請廠商到廠會同品保處理\n" +
                "5.廠商過來收料後於紅聯上簽名，紅聯採購存檔，藍聯給廠商\n" +
                "", getFont10()));
        cellLabel.setRowspan(5);
        cellLabel.setColspan(4);
        tableFoot.addCell(cellLabel);

        // These five cells fill columns 5 to 9 of the first two rows.
        cellLabel.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellLabel.setPhrase(new Paragraph("廠商\n簽收", getFont10()));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(2);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph("財務\n簽收", getFont10()));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(2);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph("採購\n主管\n", getFont10()));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(2);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph("採購員", getFont10()));
        // From here on, every copy of cellLabel also carries this 7-point top padding, including
        // the blank signing boxes.
        cellLabel.setPaddingTop(7f);
        cellLabel.setColspan(1);
        cellLabel.setRowspan(2);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph("制表", getFont10()));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(2);
        tableFoot.addCell(cellLabel);

        // The five blank three-row cells under the headings are the signing spaces, filling rows 2
        // to 4 of columns 5 to 9.
        cellLabel.setPhrase(new Paragraph(""));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(3);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph(""));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(3);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph(""));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(3);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph(""));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(3);
        tableFoot.addCell(cellLabel);

        cellLabel.setPhrase(new Paragraph(""));
        cellLabel.setColspan(1);
        cellLabel.setRowspan(3);
        tableFoot.addCell(cellLabel);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);
        // Full-width, borderless line after the grid, saying which copy colour goes to which
        // party.
        cell.setPaddingLeft(-17f);
        cell.setColspan(10);
        cell.setPhrase(new Paragraph("白聯：財務, 紅聯：採購，藍聯：廠商", getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }

    /**
     * Runs as an iText page event at the end of each page and paints the header directly onto the
     * page, outside the normal document flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font titleFont = new Font(getChineseFont(), 8f, Font.NORMAL);// 右上小字体
            Font f18 = new Font(getChineseFont(), 18f, Font.UNDEFINED);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5); // 设置每行默认高度
            // writeSelectedRows positions the table at absolute coordinates, so a total width is
            // required; it is the page width minus both template margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Weights 19:16:11:2 of 48. Rows built below: title; heading beside page number and
            // image; barcode; unit line; supplier and logistics; address; remark.
            table.setWidths(new int[]{19, 16, 11, 2});

            // 右上小标题
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(Rectangle.UNDEFINED);
            cellTitle.setPhrase(new Paragraph("IG04-A4  示例系统  000-00000000", titleFont));
            cellTitle.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTitle.setColspan(4);
            table.addCell(cellTitle);

            //栏标题标题
            PdfPCell cellHeading = new PdfPCell();
            cellHeading.setBorder(Rectangle.UNDEFINED);
            cellHeading.setHorizontalAlignment(Element.ALIGN_TOP);
            cellHeading.setColspan(2);
            // Spans columns 0 and 1 over three rows, leaving columns 2 and 3 for the page number,
            // the image and then the two-row barcode.
            cellHeading.setRowspan(3);
            cellHeading.setPaddingLeft(120.0f);
            cellHeading.setPaddingTop(10.0f);
            cellHeading.setPhrase(new Paragraph("进料品质不良退货单", f18));
            table.addCell(cellHeading);

            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(Rectangle.UNDEFINED);
            cellPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellPage.setPhrase(new Paragraph("页码：第" + writer.getPageNumber() + "页 ,", f8));
            table.addCell(cellPage);

            // The image returned by getTotalPage() goes in the narrow last column, right after the
            // current page number text.
            PdfPCell cellLogo = new PdfPCell(Image.getInstance(getTotalPage()));
            cellLogo.setBorder(Rectangle.UNDEFINED);
            cellLogo.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellLogo.setRight(0);
            table.addCell(cellLogo);

            PdfPCell cellBarcode = new PdfPCell();
            cellBarcode.setBorder(Rectangle.UNDEFINED);
            cellBarcode.setColspan(2);
            cellBarcode.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder(); // 得到pdf内容
            Barcode128 code128 = new Barcode128(); // 条码对象
            // Encodes the head row's TBNo_ as Code 128. Null colours in createImageWithBarcode
            // mean default black bars, with the code text printed under them by default.
            code128.setCode(head.getString("TBNo_"));// 可以是数字字母
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null); // 获取条形码
            cellBarcode.setImage(image);
            table.addCell(cellBarcode);

            PdfPCell cellUnit = new PdfPCell();
            cellUnit.setBorder(Rectangle.UNDEFINED);
            cellUnit.setColspan(4);
            cellUnit.setPadding(1);// 单元格内容距离上左右表格的距离
            // Head fields are inserted with %s, so each value's string form is printed as returned
            // by the head row.
            String text1 = String.format("结算单位：%s  日期：%s 仓库：%s 管理编号：%s",
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"), head.getString("ManageNo_"));
            cellUnit.setPhrase(new Paragraph(text1, f10));
            table.addCell(cellUnit);

            PdfPCell cellSupplier = new PdfPCell();
            cellSupplier.setBorder(Rectangle.UNDEFINED);
            cellSupplier.setColspan(2);
            cellSupplier.setPadding(1);// 单元格内容距离上左右表格的距离
            cellSupplier.setPhrase(new Paragraph(
                    String.format("发货供应商：%s %s %s",
                            head.getString("RecName_"),
                            head.getString("ConTact_"),
                            head.getString("Tel1_")), f10));
            table.addCell(cellSupplier);

            PdfPCell cellLogistics = new PdfPCell();
            cellLogistics.setBorder(Rectangle.UNDEFINED);
            cellLogistics.setColspan(2);
            cellLogistics.setPadding(1);// 单元格内容距离上左右表格的距离
            cellLogistics.setPhrase(new Paragraph(
                    String.format("物流单号：%s", head.getString("FastMail_")),
                    f10));
            table.addCell(cellLogistics);

            PdfPCell cellAddress = new PdfPCell();
            cellAddress.setBorder(Rectangle.UNDEFINED);
            cellAddress.setColspan(4);
            cellAddress.setPadding(1);// 单元格内容距离上左右表格的距离
            cellAddress.setPhrase(new Paragraph(
                    String.format("供应商地址：%s", head.getString("Address_")),
                    f10));
            table.addCell(cellAddress);

            PdfPCell cellRemark = new PdfPCell();
            cellRemark.setColspan(4);
            cellRemark.setPadding(1);// 单元格内容距离上左右表格的距离
            cellRemark.setBorder(Rectangle.UNDEFINED);
            cellRemark.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cellRemark);

            // Writes rows 0 up to 9, which takes in all eight rows built above, with the top-left
            // corner at the left margin, 20 points below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize()
                    .getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
