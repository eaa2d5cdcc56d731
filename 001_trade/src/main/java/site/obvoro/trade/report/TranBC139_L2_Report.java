/*
 * Builds a PDF sales order on a short, wide page. The constructor fixes the page size and margins,
 * initColumns declares nine detail columns, outputTableSum adds a totals row under the detail
 * table, and outputReportFoot returns one row of five signature cells. onEndPage is the page event
 * called after each page and draws the heading at fixed coordinates. On page 1 that is a full
 * block with the company name, a barcode or merged order numbers, and the customer, address and
 * payment lines; later pages get only the page counter. Header fields come from the head row of
 * the template dataset, and the totals come from its detail rows.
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

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranBC139_L2_Report extends AbstractTranReport {

    public TranBC139_L2_Report(HttpServletResponse response) {
        super(response);
        // The file name is also the title suffix, because onEndPage appends it to CorpName_ in the
        // large heading.
        this.getTemplate().setFileName("销售单");
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // A top margin of 125 keeps page 1's body below the header that onEndPage draws starting 5
        // under the top edge; onEndPage lowers the top margin for the pages that follow.
        this.getTemplate().setMarginTop(125.0F);
        this.getTemplate().setMarginBottom(10.0F);
        this.getTemplate().setMarginLeft(15.0F);
    }

    /**
     * Column order here fixes the cell order that outputTableSum must follow; the width values 2,
     * 8, 6, 3, 3, 3, 3, 3 and 14 add up to 45.
     */
    public void initColumns(PrintTemplate printTemplate) {
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        printTemplate.addColumn(new StringColumn("Desc_", "品名", 8).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", "规格", 6).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        printTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", "价格", 3));
        printTemplate.addColumn(new NumberColumn("ListUP_", "零售价", 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 14).setAlign("left"));
    }

    /**
     * 合计的那根线
     *
     * @param tableBody 明细表格
     */
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is restyled between addCell calls, so each change of alignment, colspan
        // or phrase applies to the cells added after it.
        PdfPCell cell = this.createDataCell();
        // The totals add up Num_ and OriAmount_ over the same dataset the detail table prints, and
        // they are read only after run().
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label spans the serial, name, spec and unit columns, so the quantity total falls
        // under Num_.
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        // Colspan returns to 1 for the remaining cells: quantity, blanks under OriUP_ and ListUP_,
        // the amount, and a blank under Remark_. That gives 4+1+1+1+1+1 = 9 cells, matching the
        // nine columns, so adding or reordering a column in initColumns needs the same change
        // here.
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
        // Five columns and the five cells added below fill exactly one row, and setKeepTogether
        // keeps that row from being split across pages.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);
        // 写数据
        DataRow head = ds.head();
        // One borderless cell is reused for all five signatures; the stock-preparation cell has no
        // field and prints only its label.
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
            // Fonts are built anew on each call, since this runs once for every finished page.
            Font dataFont10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font dataFont8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font headFont = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font titleFont = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            int columnCount = 6;

            // Both branches share this six-column grid; the widths 19:7:8:8:13:3 (sum 58) put the
            // page text in column 5 and the total-page image in the narrow column 6.
            PdfPTable tableTitle = new PdfPTable(columnCount);
            tableTitle.getDefaultCell().setMinimumHeight(5f);

            // A fixed total width is needed because writeSelectedRows places the table at absolute
            // coordinates, where a percentage width does not apply.
            tableTitle.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            tableTitle.setWidths(new int[]{19, 7, 8, 8, 13, 3});
            // Only page 1 gets the full header, which is why the constructor reserves a 125 top
            // margin.
            if (writer.getPageNumber() == 1) {
                PdfPCell cell = new PdfPCell();
                // 第一行：版本说明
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
                // Rowspan 2 lets the name fill columns 1-4 of rows 2 and 3, leaving columns 5-6 of
                // row 2 for the page counter and of row 3 for the barcode block.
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
                // The total page count is an image built from getTotalPage(), set in the last
                // column right after the current page number.
                PdfPCell totalPageCell = new PdfPCell(Image.getInstance(getTotalPage()));
                totalPageCell.setBorder(PdfPCell.UNDEFINED);
                totalPageCell.setRight(Rectangle.NO_BORDER);
                tableTitle.addCell(totalPageCell);

                PdfPCell rightCell = new PdfPCell();
                // 单个单号显示条码，多个单号显示合并单号
                String flag = head.getString("flag");

                // A single value in flag prints a barcode of TBNo_, and a comma list prints as
                // text. Because split drops trailing empty strings, "A," still yields one element
                // and takes the barcode path, while "A,B" yields two.
                List<String> flagNum = Arrays.asList(flag.split(","));
                if (flagNum.size() == 1) {
                    rightCell = new PdfPCell();
                    rightCell.setBorder(PdfPCell.UNDEFINED);
                    rightCell.setColspan(2);
                    // Colspan 2 and rowspan 2 place the barcode in columns 5-6 of rows 3 and 4,
                    // beside the name cell and the head remark.
                    rightCell.setRowspan(2);
                    // 右：条码
                    PdfContentByte cb = writer.getDirectContentUnder();
                    Barcode128 code128 = new Barcode128();
                    code128.setCode(head.getString("TBNo_"));
                    code128.setBarHeight(15f);
                    // The null arguments leave the bar and text colours at their defaults; the
                    // resulting image sits inside the cell rather than at a fixed page position.
                    Image image = code128.createImageWithBarcode(cb, null, null);
                    rightCell.setImage(image);
                } else {
                    rightCell.setBorder(PdfPCell.UNDEFINED);
                    rightCell.setColspan(2);
                    rightCell.setRowspan(2);
                    // Long merged lists are cut to 330 characters plus "...", so a 400-character
                    // list prints as 333 characters.
                    if (flag.length() > 330) {
                        flag = flag.substring(0, 330) + "...";
                    }
                    rightCell.setPhrase(new Paragraph(String.format("合并单号: %s", flag), dataFont10));
                }
                tableTitle.addCell(rightCell);

                // 第三行：备注
                PdfPCell headRemarkCell = new PdfPCell();
                headRemarkCell.setBorder(PdfPCell.UNDEFINED);
                // Four columns fill row 4 to the left of the barcode block, which still holds
                // columns 5-6 through its rowspan; the 12 minimum height keeps this row open even
                // when HeadRemark is empty.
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
                // The negative top padding pulls this line up toward the remark row above.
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

                // The range 0 to 10 takes in all nine rows built above: version, name with
                // counter, name with barcode, remark with barcode, then customer, receiver,
                // address, remark and payment. The table's top-left corner sits at the left
                // margin, 5 below the top edge.
                tableTitle.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 5F, writer.getDirectContent());
            } else {
                // 右：页码
                PdfPCell rightCell = new PdfPCell();
                rightCell.setBorder(PdfPCell.UNDEFINED);
                rightCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                rightCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // On later pages the right-aligned page text spans columns 1-5 and the total-page
                // image takes column 6, giving a single row.
                rightCell.setColspan(5);
                rightCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", dataFont8));
                tableTitle.addCell(rightCell);
                // 右：页码 1:合计
                PdfPCell totalPageCell = new PdfPCell(Image.getInstance(getTotalPage()));
                totalPageCell.setBorder(PdfPCell.UNDEFINED);
                totalPageCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                totalPageCell.setRight(Rectangle.NO_BORDER);
                tableTitle.addCell(totalPageCell);
                // The range 0 to 5 covers that one row, which is placed 7 below the top edge.
                tableTitle.writeSelectedRows(0, 5, this.getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 7F, writer.getDirectContent());
            }
            // Margins are set as left 15, right 36, top 20 and bottom 10, and they govern the
            // pages that follow. Pages after the first therefore leave only 20 at the top for the
            // short counter header instead of 125.
            document.setMargins(15.0F, 36F, 20.0F, 10.0F);
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure, including image or
            // barcode creation, is rethrown wrapped in ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
