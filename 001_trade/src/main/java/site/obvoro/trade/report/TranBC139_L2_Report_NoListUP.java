/*
 * Prints a sales order on a short, wide page whose detail table has no retail price column. The
 * constructor sets the page size and margins, initColumns declares eight detail columns,
 * outputTableSum adds a totals row laid out to match them, and outputReportFoot returns one row of
 * five signature cells. onEndPage is the page event called after each page. On page 1 it draws, at
 * fixed coordinates, a header with the company name, a barcode of TBNo_, and the customer,
 * delivery and payment lines; later pages get only the page counter. Header fields come from the
 * head row of the template dataset, and the totals from its detail rows.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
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

import site.obvoro.common.core.AbstractTranReport;

/**
 * 销售单，不含零售价列
 */
public class TranBC139_L2_Report_NoListUP extends AbstractTranReport {
    public TranBC139_L2_Report_NoListUP(HttpServletResponse response) {
        super(response);
        // The file name is appended to CorpName_ to form the large heading that onEndPage draws.
        this.getTemplate().setFileName("销售单");
        // The 125 top margin leaves room on page 1 for the header block; onEndPage sets a 20 top
        // margin for every later page.
        this.getTemplate().setMarginTop(125.0F);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginBottom(10.0F);
        this.getTemplate().setMarginLeft(15.0F);
    }

    /**
     * Quantity comes before unit here, and outputTableSum relies on this order; the eight width
     * values add up to 43.
     */
    public void initColumns(PrintTemplate printTemplate) {
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        printTemplate.addColumn(new StringColumn("Desc_", "品名", 8).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", "规格", 8).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        printTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", "价格", 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 12).setAlign("left"));
    }

    /**
     * 合计的那根线
     *
     * @param tableBody 明细表格
     */
    public void outputTableSum(PdfPTable tableBody) {
        // A single cell is restyled and added again for each position, so every setting carries
        // over to the cells that follow until it is changed.
        PdfPCell cell = this.createDataCell();
        // The quantity and amount totals cover every detail row of the template dataset and are
        // read only after run().
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Three columns hold the label (serial, name, spec), so the quantity total lands in column
        // 4 under Num_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        // After the label each cell spans one column: quantity, blanks under Unit_ and OriUP_, the
        // amount, and a blank under Remark_. That gives 3+1+1+1+1+1 = 8 cells, one per column, so
        // a change to the column list needs a matching change here.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")),
                this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * 表尾
     */
    public PdfPTable outputReportFoot(DataSet ds) {
        // The five cells below fill the five columns exactly, making one row that setKeepTogether
        // keeps on a single page.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);

        // 写数据
        DataRow head = ds.head();
        // The same borderless cell carries each signature in turn; the stock-preparation slot has
        // no field and shows only its label.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(4f);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format("审核：%s", head.getString("UpdateName")),
                this.getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", this.getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")),
                this.getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")),
                this.getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")),
                this.getFont10()));
        foot.addCell(cell);
        return foot;
    }

    /**
     * 表头-公司名称，条码
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {

            // Fonts are created on each call because this method runs once for every finished
            // page.
            Font dataFont10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font dataFont8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font headFont = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font titleFont = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            int columnCount = 6;
            // The six-column grid serves both branches; the widths 19:7:8:8:13:3 (sum 58) make the
            // total-page column the narrowest.
            PdfPTable tableTitle = new PdfPTable(columnCount);
            tableTitle.getDefaultCell().setMinimumHeight(5f);

            // writeSelectedRows draws at absolute coordinates, so the table needs an explicit
            // total width: the page width minus both template margins.
            tableTitle.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            tableTitle.setWidths(new int[]{19, 7, 8, 8, 13, 3});
            // Only page 1 gets the full header; later pages show the page counter alone.
            if (writer.getPageNumber() == 1) {

                // 第一行：版本说明
                PdfPCell cell = new PdfPCell();
                cell.setPaddingTop(5f);
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setPhrase(new Paragraph("BC139-L2  示例系统  000-00000000", headFont));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(columnCount);
                tableTitle.addCell(cell);

                // 第二行左：公司名称
                PdfPCell leftCell = new PdfPCell();
                leftCell.setBorder(PdfPCell.UNDEFINED);
                leftCell.setHorizontalAlignment(Element.ALIGN_TOP);
                leftCell.setColspan(4);
                // Spanning two rows, the name holds columns 1-4 of rows 2 and 3, while columns 5-6
                // take the counter in row 2 and the barcode in row 3.
                leftCell.setRowspan(2);
                leftCell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), titleFont));
                tableTitle.addCell(leftCell);

                // 第二行右：页码 1:合计
                PdfPCell pageCell = new PdfPCell();
                pageCell.setBorder(PdfPCell.UNDEFINED);
                pageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pageCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                pageCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", dataFont8));
                tableTitle.addCell(pageCell);
                // The total page count is an image made from getTotalPage() and is shown right
                // after the current page number.
                PdfPCell totalPageCell = new PdfPCell(Image.getInstance(getTotalPage()));
                totalPageCell.setBorder(PdfPCell.UNDEFINED);
                totalPageCell.setRight(Rectangle.NO_BORDER);
                tableTitle.addCell(totalPageCell);

                // The barcode block covers columns 5-6 of rows 3 and 4 and is always built from
                // TBNo_; no merged-number text is shown.
                PdfPCell rightCell = new PdfPCell();
                rightCell.setBorder(PdfPCell.UNDEFINED);
                rightCell.setColspan(2);
                rightCell.setRowspan(2);
                // 右：条码
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(15f);
                // The null colour arguments give default bar and text colours, and the image is
                // placed in the cell rather than at a fixed position.
                Image image = code128.createImageWithBarcode(cb, null, null);
                rightCell.setImage(image);
                tableTitle.addCell(rightCell);

                // 第三行：备注
                PdfPCell headRemarkCell = new PdfPCell();
                headRemarkCell.setBorder(PdfPCell.UNDEFINED);
                // This four-column remark fills row 4 beside the barcode block, and its 12 minimum
                // height keeps the row open when HeadRemark is empty.
                headRemarkCell.setColspan(4);
                headRemarkCell.setMinimumHeight(12f);
                headRemarkCell.setPhrase(new Paragraph(head.getString("HeadRemark"),
                        dataFont8));
                tableTitle.addCell(headRemarkCell);

                //结算,日期，仓别信息
                PdfPCell customerCell = new PdfPCell();
                customerCell.setBorder(PdfPCell.UNDEFINED);
                customerCell.setColspan(6);
                customerCell.setPadding(1);
                // The negative top padding lifts this line toward the remark row.
                customerCell.setPaddingTop(-6f);
                String s = String.format("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s",
                        head.getString("CusName_"),
                        head.getFastDate("TBDate_"),
                        head.getString("WHCode_"),
                        head.getString("ManageNo_"));
                customerCell.setPhrase(new Paragraph(s, dataFont10));
                tableTitle.addCell(customerCell);

                //收货客户信息
                PdfPCell receiverCell = new PdfPCell();
                receiverCell.setBorder(PdfPCell.UNDEFINED);
                receiverCell.setColspan(6);
                receiverCell.setPadding(1);
                receiverCell.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s　物流单号：%s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_")), dataFont10));
                tableTitle.addCell(receiverCell);

                //收货地址信息
                PdfPCell addressCell = new PdfPCell();
                addressCell.setBorder(PdfPCell.UNDEFINED);
                addressCell.setColspan(6);
                addressCell.setPadding(1);
                addressCell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), dataFont10));
                tableTitle.addCell(addressCell);

                //备注信息
                PdfPCell remarkCell = new PdfPCell();
                remarkCell.setColspan(6);
                remarkCell.setPadding(1);
                remarkCell.setBorder(PdfPCell.UNDEFINED);
                remarkCell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), dataFont10));
                tableTitle.addCell(remarkCell);

                //付款条件，欠单金额，赠品余额，保证金
                PdfPCell payCell = new PdfPCell();
                payCell.setColspan(6);
                payCell.setPadding(1);
                payCell.setBorder(PdfPCell.UNDEFINED);
                payCell.setPhrase(new Paragraph(String.format("付款条件：%s（其中包含未发货欠单金额%s元），赠品余额%s元，保证金金额%s元", head.getString("PayType"), head.getDouble("OweAmount"), Utils.formatFloat("#.##", head.getDouble("CouponAmount_")), Utils.formatFloat("#.##", head.getDouble("ARAmount_"))), dataFont10));
                tableTitle.addCell(payCell);

                // Rows 0 to 10 include all nine rows built above, from the version line to the
                // payment line; the table's top-left corner sits at the left margin, 5 below the
                // top edge.
                tableTitle.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 5F, writer.getDirectContent());
            } else {

                // 第一行右：页码
                PdfPCell rightCell = new PdfPCell();
                rightCell.setBorder(PdfPCell.UNDEFINED);
                rightCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                rightCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // The page text spans five right-aligned columns and the total-page image takes
                // the sixth, giving one row.
                rightCell.setColspan(5);
                rightCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", dataFont8));
                tableTitle.addCell(rightCell);

                // 第一行右：页码 1:合计
                PdfPCell totalPageCell = new PdfPCell(Image.getInstance(getTotalPage()));
                totalPageCell.setBorder(PdfPCell.UNDEFINED);
                totalPageCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                totalPageCell.setRight(Rectangle.NO_BORDER);
                tableTitle.addCell(totalPageCell);

                // The range 0 to 5 covers that single row, which is drawn 7 below the top edge.
                tableTitle.writeSelectedRows(0, 5, this.getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 7F, writer.getDirectContent());
            }
            // The new margins (left 15, right 36, top 20, bottom 10) apply to the pages that
            // follow, so later pages start 20 from the top instead of 125.
            document.setMargins(15.0F, 36F, 20.0F, 10.0F);
        } catch (Exception e) {
            // Page events cannot throw checked exceptions, so every failure here is rethrown
            // inside ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
