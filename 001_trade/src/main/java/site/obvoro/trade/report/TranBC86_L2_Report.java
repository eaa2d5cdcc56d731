/*
 * Renders a sales-order PDF on a landscape 216 by 139 page through the AbstractTranReport hooks,
 * with a showUP switch that hides prices. When showUP is false, the price and amount columns and
 * their totals are dropped, and the payment-terms line prints with an empty value. initColumns,
 * outputTableSum and onEndPage each call isShowUP() as they run. They all read the template
 * DataSet, whose records fill the body and whose head row feeds the fixed-position header drawn on
 * each page's direct content. The footer is a five-column signature table.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

public class TranBC86_L2_Report extends AbstractTranReport {
    /**
     * Defaults to showing prices. It has to be set before initColumns runs and left unchanged
     * afterwards, because outputTableSum reads it again and must emit the same number of cells as
     * there are columns: 7 with prices, 5 without.
     */
    private boolean showUP = true;

    /**
     * The file name set here is also the title suffix printed by onEndPage after CorpName_.
     */
    public TranBC86_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单"); // 修改显示的 名称
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(113);
        getTemplate().setMarginBottom(10);
    }

    /**
     * Weights are relative. With prices they total 2+10+3+3+3+3+8 = 32 and 品名规格 gets 10/32;
     * without prices they total 2+10+3+3+8 = 26, and it widens to 10/26.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 参数3 代表权重最好使用数字，部分不需要的宽度要用0
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 10));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        if (isShowUP()) {
            template.addColumn(new NumberColumn("OriUP_", "价格", 3));
            template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        }
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * The amount total is computed even when prices are hidden, but it is only added when
     * isShowUP() is true. The cells add up to label 2 + quantity 1 + unit 1, plus price 1 and
     * amount 1 when showing, + remark 1, giving 7 or 5. One cell object is reused, so the center
     * alignment set for the quantity carries through to every later cell.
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
        // Spanning 序 and 品名规格 puts the quantity total under the 数量 column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sumNum, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        if (isShowUP()) {
            // 单价
            cell.setPhrase(new Paragraph("", getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);

            // 金额
            cell.setPhrase(new Paragraph(sumAmount, getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }

        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Five columns, kept together as one block. A full-width FootRemark row comes first, then 审核,
     * 备货, 业务, 打印 and 制单 in one row. 审核 and 备货 take no value from the head row, and there is no
     * date cell, so exactly five cells complete the second row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cellFootRemark = new PdfPCell();
        cellFootRemark.setPaddingTop(3);
        cellFootRemark.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFootRemark.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFootRemark.setBorder(PdfPCell.UNDEFINED);
        cellFootRemark.setPaddingBottom(3);
        cellFootRemark.setColspan(5);
        cellFootRemark.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tableFoot.addCell(cellFootRemark);

        // This one cell is reused for all five labels, so the padding and alignment set here apply
        // to each of them.
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(PdfPCell.UNDEFINED);
        cellFoot.setPaddingTop(8);
        cellFoot.setPaddingBottom(2);
        cellFoot.setColspan(1);
        cellFoot.setPhrase(new Paragraph("审核：", getFont10()));
        tableFoot.addCell(cellFoot);


        cellFoot.setPhrase(new Paragraph("备货：", getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cellFoot);

        return tableFoot;
    }

    /**
     * Rebuilds and redraws the header from the head row as each page ends. The table is the page
     * width minus both side margins and is placed at the left margin, 10 units below the top edge.
     * It has eight rows: the tel line; the title with the page number and total; the title with
     * the barcode; the head remark beside the barcode; then four full-width rows.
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
            // The relative widths 19:15:13:2 total 49. The page number uses the third column and
            // the total-page image the narrow fourth.
            tableHead.setWidths(new int[]{19, 15, 13, 2});

            // 电话行
            PdfPCell cellTel = new PdfPCell();
            cellTel.setPaddingTop(0);
            cellTel.setBorder(PdfPCell.UNDEFINED);
            // 模版标识 根据报表内容进行修改
            cellTel.setPhrase(new Paragraph("BC86-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font8_1));
            cellTel.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTel.setColspan(4);
            tableHead.addCell(cellTel);

            // 2行第1列，企业名称、标题
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(PdfPCell.UNDEFINED);
            cellTitle.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTitle.setColspan(2);
            // The title fills columns 1-2 of the second and third rows, so the page number and
            // total complete the second row.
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
            // Two rows tall, so the head remark added next fills columns 1-2 of the following row
            // beside it.
            cellNOBarCode.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Null colors leave iText's default colors; the under-content byte is used only to
            // build the barcode image for TBNo_.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellNOBarCode.setImage(image);
            tableHead.addCell(cellNOBarCode);

            // 表头备注
            PdfPCell cellCustRemark = new PdfPCell();
            cellCustRemark.setBorder(PdfPCell.UNDEFINED);
            cellCustRemark.setColspan(2);
            // The minimum height keeps this row at least 12 tall even when HeadRemark is empty, so
            // the rows below do not move up.
            cellCustRemark.setMinimumHeight(12);
            cellCustRemark.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            tableHead.addCell(cellCustRemark);

            // 收货客户、日期、仓别
            PdfPCell cellNo = new PdfPCell();
            cellNo.setBorder(PdfPCell.UNDEFINED);
            cellNo.setColspan(4);
            cellNo.setPadding(1);
            // setPadding sets all four sides, so it has to run before the negative top padding; in
            // the reverse order the top would go back to 1.
            cellNo.setPaddingTop(-5);
            String cellNoStr = String.format("收货客户：%s %s　日期：%s　仓别：%s　",
                    head.getString("RecName_"),
                    head.getString("Tel1_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_")
            );
            cellNo.setPhrase(new Paragraph(cellNoStr, font10));
            tableHead.addCell(cellNo);

            // 收货地址、物流公司、物流单号
            PdfPCell cellAddress_layLogistics_ = new PdfPCell();
            cellAddress_layLogistics_.setBorder(PdfPCell.UNDEFINED);
            cellAddress_layLogistics_.setColspan(4);
            cellAddress_layLogistics_.setPadding(1);
            cellAddress_layLogistics_.setPaddingTop(1);
            cellAddress_layLogistics_.setPhrase(new Paragraph(String.format("收货地址：%s　　物流公司：%s　　物流单号：%s",
                    head.getString("Address_"),
                    head.getString("Logistics_"),
                    head.getString("FastMail_")
            ), font10));
            tableHead.addCell(cellAddress_layLogistics_);

            // 备注说明
            PdfPCell cellHeadRemark = new PdfPCell();
            cellHeadRemark.setColspan(4);
            cellHeadRemark.setPadding(1);
            cellHeadRemark.setBorder(PdfPCell.UNDEFINED);
            cellHeadRemark.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            tableHead.addCell(cellHeadRemark);

            // 付款条件，不显示单价时留空
            PdfPCell cellPayType = new PdfPCell();
            cellPayType.setColspan(4);
            cellPayType.setPadding(1);
            cellPayType.setBorder(PdfPCell.UNDEFINED);
            // When prices are hidden the 付款条件： label still prints with an empty value instead of
            // the row being dropped, so the header keeps its eight rows and its height.
            cellPayType.setPhrase(new Paragraph(String.format("付款条件：%s", this.isShowUP() ? head.getString("PayType") : ""), font10));
            tableHead.addCell(cellPayType);

            // 输出至表格
            tableHead.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Read by initColumns, outputTableSum and onEndPage, which all need to see the same value for
     * one render.
     */
    public boolean isShowUP() {
        return showUP;
    }

    public void setShowUP(boolean showUP) {
        this.showUP = showUP;
    }
}
