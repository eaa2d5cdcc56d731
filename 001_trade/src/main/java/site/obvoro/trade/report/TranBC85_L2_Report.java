/*
 * Renders a sales-order PDF on a landscape 216 by 139 page through the AbstractTranReport hooks.
 * initColumns defines eight body columns, outputTableSum appends one totals row over Num_ and
 * OriAmount_, outputReportFoot builds a signature footer, and onEndPage draws a header block at
 * the end of every page. All four read the template DataSet: the body from its records, and the
 * header and footer values from its head row. The header is written to each page's direct content
 * at a fixed position rather than added to the document flow.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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

public class TranBC85_L2_Report extends AbstractTranReport {

    /**
     * The file name set here is also printed by onEndPage after CorpName_ as the header title, so
     * changing it changes both.
     */
    public TranBC85_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单"); // 修改显示的 名称
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(110);
        getTemplate().setMarginBottom(10);
    }

    /**
     * The third argument is a relative weight, so the eight widths 2+8+18+3+3+3+3+8 = 48 share the
     * table width and 品名规格 gets 18/48, about 37%. outputTableSum must mirror this column order
     * cell for cell.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 参数3 代表权重最好使用数字，部分不需要的宽度要用0
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 8));
        // Desc_ and Spec_ share one column, which is why nine fields fit in eight columns.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * SumRecord totals Num_ and OriAmount_ over the template DataSet. The appended row must add up
     * to the eight columns: label 3 + quantity 1 + unit 1 + price 1 + amount 1 + remark 1 = 8. One
     * cell object is reconfigured before each addCell, so settings carry forward: the center
     * alignment set for the quantity applies to every later cell, and colspan is reset to 1 only
     * once.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        String sumAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String sumNum = Utils.formatFloat("#.##", sum.getDouble("Num_"));

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Spanning 序, 商品编号 and 品名规格 puts the quantity total directly under the 数量 column.
        cell.setColspan(3);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sumNum, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 金额
        cell.setPhrase(new Paragraph(sumAmount, getFont10()));
        tableBody.addCell(cell);

        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column table kept together as one block. It holds a full-width FootRemark row,
     * then one row of five labelled cells: 审核 with no value, then salesperson, printing user,
     * order creator and date. The second row has exactly five cells, matching the column count, so
     * the row is complete.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cellFootRemark = new PdfPCell();
        cellFootRemark.setColspan(5);
        cellFootRemark.setBorder(PdfPCell.UNDEFINED);
        cellFootRemark.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tableFoot.addCell(cellFootRemark);

        // This one cell is reused for all five entries, so its padding and alignment apply to each
        // of them.
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(PdfPCell.UNDEFINED);
        cellFoot.setPaddingBottom(2);
        cellFoot.setPaddingTop(15);
        cellFoot.setColspan(1);
        cellFoot.setPhrase(new Paragraph("审核：", getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cellFoot);

        // The negative left padding affects only the date cell because it is the last one added.
        cellFoot.setPaddingLeft(-10);
        // The date comes from a newly built Datetime, not from the head row, unlike TBDate_ in the
        // header.
        cellFoot.setPhrase(new Paragraph(String.format("日期：%s", new Datetime()), getFont10()));
        tableFoot.addCell(cellFoot);
        return tableFoot;
    }

    /**
     * Rebuilds the header from the same head row each time a page ends, so only the page number
     * differs between pages. The table's total width is the page width minus both template
     * margins. writeSelectedRows places it at the left margin, 10 units below the page's top edge.
     * The table has eight rows: the tel line; the title with the page number and total; the title
     * with the barcode; the head remark beside the barcode; then four rows built from two-column
     * or full-width cells.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 创建pdf表格
            PdfPTable tableHead = new PdfPTable(4);
            tableHead.getDefaultCell().setMinimumHeight(5);
            tableHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The relative widths 19:15:13:2 total 49. The page number sits in the third column
            // (13/49), and the narrow last column (2/49) holds the total-page image.
            tableHead.setWidths(new int[] { 19, 15, 13, 2 });

            // 电话行
            PdfPCell cellTel = new PdfPCell();
            cellTel.setPaddingTop(0);
            cellTel.setBorder(PdfPCell.UNDEFINED);
            // 模版标识 根据报表内容进行修改
            cellTel.setPhrase(new Paragraph("BC85-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font8_1));
            cellTel.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTel.setColspan(4);
            tableHead.addCell(cellTel);

            // 2行第1列，企业名称、标题
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(PdfPCell.UNDEFINED);
            cellTitle.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTitle.setColspan(2);
            // At two columns by two rows, the title fills columns 1-2 of the second and third
            // rows. The next two cells complete the second row, and the barcode then lands in
            // columns 3-4 of the third row.
            cellTitle.setRowspan(2);
            cellTitle.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            tableHead.addCell(cellTitle);

            // 2行2列，页码
            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(PdfPCell.UNDEFINED);
            cellPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // getPageNumber is the page being finished; on the third page this prints 第3页.
            cellPage.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            tableHead.addCell(cellPage);

            // 2行3列，页码总数
            PdfPCell cellPageCount = new PdfPCell(Image.getInstance(getTotalPage()));
            cellPageCount.setBorder(PdfPCell.UNDEFINED);
            cellPageCount.setRight(0);
            tableHead.addCell(cellPageCount);

            // 单号条码
            PdfPCell cellNOBarCode = new PdfPCell();
            cellNOBarCode.setBorder(PdfPCell.UNDEFINED);
            cellNOBarCode.setColspan(2);
            // The barcode cell spans two rows. With the remark cell beside it, this fills the
            // 4-column grid without leaving gaps.
            cellNOBarCode.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Null bar and text colors leave iText's default colors; the under-content byte is
            // used only to build the barcode image for TBNo_.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellNOBarCode.setImage(image);
            tableHead.addCell(cellNOBarCode);

            // 表头备注
            PdfPCell cellCustRemark = new PdfPCell();
            cellCustRemark.setBorder(PdfPCell.UNDEFINED);
            cellCustRemark.setColspan(2);
            cellCustRemark.setPadding(1);
            cellCustRemark.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            tableHead.addCell(cellCustRemark);

            // 结算单位、日期、仓别、管理编号
            PdfPCell cellNo = new PdfPCell();
            cellNo.setBorder(PdfPCell.UNDEFINED);
            cellNo.setColspan(4);
            cellNo.setPadding(1);
            cellNo.setPaddingTop(9);
            String cellNoStr = String.format("结算单位：%s　日期：%s　仓别：%s　管理编号%s　",
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cellNo.setPhrase(new Paragraph(cellNoStr, font10));
            tableHead.addCell(cellNo);

            // 第1-2列：收货客户
            PdfPCell cellRecName = new PdfPCell();
            cellRecName.setBorder(PdfPCell.UNDEFINED);
            cellRecName.setColspan(2);
            cellRecName.setPadding(1);
            cellRecName.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s　",
                    head.getString("RecName_"),
                    head.getString("Contact_"),
                    head.getString("Tel1_")), font10));
            tableHead.addCell(cellRecName);

            // 第3-4列：物流单号
            PdfPCell cellFastMail = new PdfPCell();
            cellFastMail.setBorder(PdfPCell.UNDEFINED);
            cellFastMail.setColspan(2);
            cellFastMail.setPadding(1);
            cellFastMail.setPhrase(new Paragraph(String.format("物流单号：%s　", head.getString("FastMail_")), font10));
            tableHead.addCell(cellFastMail);

            // 联系地址
            PdfPCell cellAddress_ = new PdfPCell();
            cellAddress_.setBorder(PdfPCell.UNDEFINED);
            cellAddress_.setColspan(4);
            cellAddress_.setPaddingTop(-10);
            cellAddress_.setPadding(1);
            cellAddress_.setPhrase(new Paragraph(String.format("联系地址：%s", head.getString("Address_")), font10));
            tableHead.addCell(cellAddress_);

            // 备注说明
            PdfPCell cellHeadRemark = new PdfPCell();
            cellHeadRemark.setColspan(4);
            cellHeadRemark.setPadding(1);
            cellHeadRemark.setBorder(PdfPCell.UNDEFINED);
            cellHeadRemark.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            tableHead.addCell(cellHeadRemark);

            // 输出至表格
            tableHead.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // ExceptionConverter rethrows checked failures, such as those from setWidths or
            // Image.getInstance, as unchecked ones, which the page-event signature requires.
            throw new ExceptionConverter(de);
        }
    }
}
