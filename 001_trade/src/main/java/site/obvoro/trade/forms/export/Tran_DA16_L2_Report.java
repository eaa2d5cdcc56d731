/*
 * Renders a purchase order (order contract) as a PDF through the shared print template. The
 * constructor sets page size and fonts, and initColumns measures the company header to reserve top
 * margin for it before declaring seven detail columns. outputTableSum then appends a totals row
 * and fixed contract terms, and outputReportFoot adds the two signature blocks. The header table
 * from getTable is built twice: once with empty cells only to measure its height, and again in
 * onEndPage with page-number cells, where it is drawn at the top of every page. Header fields and
 * the remark come from the dataset's head row, while the totals are summed over its body records.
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
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * 采购订单（订购合同）打印
 */
public class Tran_DA16_L2_Report extends AbstractTranReport {

    /**
     * initColumns later sets the document's top margin from the measured header height. The font
     * from getFont10 is set to 11pt here and is reused for the totals row.
     */
    public Tran_DA16_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("采购订单");
        getTemplate().setMarginTop(182f);
        getTemplate().setPageWidth(210); // 纸张的宽度
        getTemplate().setPageHeight(297); // 纸张的高度
        getFont10().setSize(11);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        PdfPCell cell1 = new PdfPCell(), cell2 = new PdfPCell();
        // Empty cells fill the page-number slots because this copy of the header is only measured.
        // getTotalHeight gives a real value because getTable sets the table's total width.
        PdfPTable table = getTable(template.getDocument(), cell1, cell2);
        float height = table.getTotalHeight();
        // The extra 50 points keep the first detail row clear of the header, which onEndPage draws
        // 20 points below the page top. For example, a 150pt header ends 170pt from the top, and
        // the 200pt margin leaves 30pt clear.
        height += 50;
        template.getDocument().setMargins(template.getMarginLeft(), template.getMarginRight(), height,
                template.getMarginBottom());
        // 产品资料
        template.addColumn(new StringColumn("It_", "序", 2));
        // The relative widths 2, 5, 18, 4, 3, 6, 6 add up to 44, so the description column takes
        // 18/44 of the width. The seven columns must match the colspans used in outputTableSum.
        template.addColumn(new StringColumn("PartCode", "料品编号", 5).setAlign("center"));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价(RMB)", 6));
        template.addColumn(new NumberColumn("OriAmount_", "金额(RMB)", 6));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();

        // SumRecord totals Num_ and OriAmount_ over the dataset's records. The totals are read
        // only after run().
        SumRecord source = new SumRecord(getTemplate().dataSet());
        source.addField("Num_", "OriAmount_");
        source.run();

        /*
         * 合计行
         */
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label spans the first three columns (sequence, part code, description), so the
        // quantity total lands under the quantity column. The spans 3 + 1 + 1 + 1 + 1 fill all
        // seven columns.
        cell.setColspan(3);
        // Any remark other than the empty string is appended after the totals label in the same
        // cell.
        if (!"".equals(getTemplate().dataSet().head().getString("Remark_")))
            cell.setPhrase(new Paragraph(
                    String.format(" 汇总：　　　订单备注：%s", getTemplate().dataSet().head().getString("Remark_")), getFont10()));
        else
            cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // iText's addCell adds a copy of the cell, so the same object can be reconfigured and
        // added again for the following columns.
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern #.## drops trailing zeros, so 12.50 prints as 12.5 and 3.0 as 3.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", source.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        // These blank cells sit under the unit and unit-price columns, which have no total.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total goes under the last column.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", source.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);

        Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);

        // The terms are four more full-width rows with their inner borders switched off. The
        // heading drops its bottom, the middle items drop top and bottom, and the last drops its
        // top, so together they read as one boxed block.
        PdfPCell remark = new PdfPCell();
        remark.setColspan(7);
        remark.setPaddingLeft(10);
        remark.setPhrase(new Paragraph("备注：", f11));
        remark.setHorizontalAlignment(Element.ALIGN_TOP);
        remark.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(remark);

        PdfPCell cellRemark1 = new PdfPCell();
        cellRemark1.setColspan(7);
        cellRemark1.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        cellRemark1.setPhrase(new Paragraph("1.请在24小时内签回订单交期等事项，如不签回，也视同乙方已接收合同条款；", f11));
        cellRemark1.setHorizontalAlignment(Element.ALIGN_TOP);
        // Items are indented 30 against the heading's 10.
        cellRemark1.setPaddingLeft(30);
        tableBody.addCell(cellRemark1);

        PdfPCell cellRemark2 = new PdfPCell();
        cellRemark2.setColspan(7);
        cellRemark2.setPhrase(new Paragraph("2.请按双方确认交期交货，否则因乙方交期延误而造成甲方货期延迟的一切经济损失由乙方承担；", f11));
        cellRemark2.setHorizontalAlignment(Element.ALIGN_TOP);
        cellRemark2.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        cellRemark2.setPaddingLeft(30);
        tableBody.addCell(cellRemark2);

        PdfPCell cellRemark3 = new PdfPCell();
        cellRemark3.setColspan(7);
        cellRemark3.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        cellRemark3.setPhrase(new Paragraph("3.因产品质量不合格，需甲方返工的产品，其返工费将在本次货款中扣除；", f11));
        cellRemark3.setHorizontalAlignment(Element.ALIGN_TOP);
        cellRemark3.setPaddingLeft(30);
        tableBody.addCell(cellRemark3);

        PdfPCell cellRemark4 = new PdfPCell();
        cellRemark4.setColspan(7);
        cellRemark4.disableBorderSide(Rectangle.TOP);
        cellRemark4.setPhrase(new Paragraph("4.请务必将甲方相关管理编号，名称及规格标注于送货单上。", f11));
        cellRemark4.setHorizontalAlignment(Element.ALIGN_TOP);
        cellRemark4.setPaddingLeft(30);
        tableBody.addCell(cellRemark4);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns let the spacer span the whole width while each signature cell takes two.
        PdfPTable foot = new PdfPTable(4);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Kept together so the signature block is never split across a page break.
        foot.setKeepTogether(true);

        Font f11 = new Font(getChineseFont(), 12, Font.NORMAL);

        PdfPCell head = new PdfPCell();
        // This 30-tall full-width cell separates the signatures from the table above, with its
        // bottom border width set to 2.
        head.setMinimumHeight(30);
        head.setBorder(Rectangle.UNDEFINED);
        head.setBorderWidthBottom(2);
        head.setPhrase(new Paragraph("", getFont10()));
        head.setColspan(4);
        foot.addCell(head);

        // The same cell object is reused for both signature cells because addCell copies it. Two
        // columns each fill the four-column row.
        head.setColspan(2);
        head.setBorder(Rectangle.UNDEFINED);
        head.setPaddingTop(10);
        head.setPhrase(new Paragraph("乙方：供应商签章", f11));
        foot.addCell(head);

        head.setPaddingTop(10);
        head.setPhrase(new Paragraph("甲方：示例企业", f11));
        foot.addCell(head);
        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            PdfPCell left = new PdfPCell();
            left.setBorder(Rectangle.UNDEFINED);
            left.setHorizontalAlignment(Element.ALIGN_RIGHT);
            left.setVerticalAlignment(Element.ALIGN_BOTTOM);
            left.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));

            // The right cell holds the template from getTotalPage, wrapped as an image.
            PdfPCell right = new PdfPCell(Image.getInstance(getTotalPage()));
            right.setBorder(Rectangle.UNDEFINED);
            right.setRight(0);
            PdfPTable footer = getTable(document, left, right);
            // Rows 0 to 20 cover all 11 rows that getTable builds. The table goes at the left
            // margin with its top 20 below the page top, drawn on direct content outside the body
            // flow, which is why initColumns reserves margin for it.
            footer.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions, such as those from image creation, are wrapped because this
            // page-event method cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Maps PayType_ 0 to cash (现金) and 1 to monthly settlement (月结). Any other value, including
     * negatives, becomes 代收.
     */
    private String getPayTypeName(DataRow head) {
        String payTypeName = "";
        int payType = head.getInt("PayType_");
        if (payType == 0)
            payTypeName = "现金";
        else if (payType == 1)
            payTypeName = "月结";
        else
            payTypeName = "代收";
        return payTypeName;
    }

    /**
     * Builds the 11-row company and order header on a four-column grid, reading only the head row.
     * The caller's left and right cells go in the third and fourth columns beside the company
     * name.
     */
    private PdfPTable getTable(Document document, PdfPCell left, PdfPCell right) {
        PdfPTable header = new PdfPTable(4);
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
            Font f22 = new Font(getChineseFont(), 22, Font.NORMAL);
            Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10b = new Font(getChineseFont(), 18, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            header.getDefaultCell().setMinimumHeight(5);
            // The total width is the page width minus both margins. getTotalHeight and
            // writeSelectedRows both rely on it.
            header.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The relative widths 19:15:18:2 add up to 54, which leaves the fourth column narrow
            // for the total-pages image.
            header.setWidths(new int[] { 19, 15, 18, 2 });// 设置各列的宽度百分比

            PdfPCell cellDA16 = new PdfPCell();
            cellDA16.setBorder(Rectangle.UNDEFINED);
            cellDA16.setPhrase(new Paragraph("DA16-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8));
            cellDA16.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellDA16.setColspan(4);
            header.addCell(cellDA16);

            PdfPCell cellA = new PdfPCell();
            cellA.setBorder(Rectangle.UNDEFINED);
            cellA.setColspan(2);
            // Spanning two rows puts the company name beside both the page-number row and the
            // blank cellB below it. The negative right padding of -18 shifts its right-aligned
            // text past the cell edge.
            cellA.setRowspan(2);
            cellA.setPaddingRight(-18f);
            cellA.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellA.setPhrase(new Paragraph("示例企业", f10b));
            header.addCell(cellA);
            header.addCell(left);
            header.addCell(right);

            PdfPCell cellB = new PdfPCell();
            cellB.setBorder(Rectangle.UNDEFINED);
            cellB.setColspan(2);
            cellB.setPhrase(new Paragraph("", getFont10()));
            header.addCell(cellB);

            PdfPCell cellC = new PdfPCell();
            cellC.setBorder(Rectangle.UNDEFINED);
            cellC.setColspan(4);
            cellC.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellC.setPhrase(new Paragraph("示例省示例市示例路1号", f14));
            header.addCell(cellC);

            PdfPCell cellD = new PdfPCell();
            cellD.setBorder(Rectangle.UNDEFINED);
            cellD.setColspan(4);
            cellD.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellD.setPhrase(new Paragraph("TEL：000-0000000   FAX：000-0000001", f12));
            header.addCell(cellD);

            PdfPCell cellE = new PdfPCell();
            cellE.setBorder(Rectangle.UNDEFINED);
            cellE.setColspan(2);
            // The title spans two rows so the version and the document number stack to its right.
            cellE.setRowspan(2);
            cellE.setPaddingRight(40);
            cellE.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellE.setPhrase(new Paragraph("订购合同", f22));
            header.addCell(cellE);

            PdfPCell cellF = new PdfPCell();
            cellF.setBorder(Rectangle.UNDEFINED);
            cellF.setColspan(2);
            cellF.setPhrase(new Paragraph("版本：A版", f10));
            header.addCell(cellF);

            PdfPCell cellG = new PdfPCell();
            cellG.setBorder(Rectangle.UNDEFINED);
            cellG.setColspan(2);
            cellG.setPhrase(new Paragraph("文件编号：WH-RY-PD-002", f10));
            header.addCell(cellG);

            PdfPCell cellH = new PdfPCell();
            cellH.setBorder(Rectangle.UNDEFINED);
            cellH.setColspan(2);
            cellH.setPhrase(new Paragraph(String.format("供方(乙方)：%s", head.getString("SupName_")), f12));
            header.addCell(cellH);

            PdfPCell cellI = new PdfPCell();
            cellI.setBorder(Rectangle.UNDEFINED);
            cellI.setColspan(2);
            // Cells in the right half use -30 left padding to pull their text left.
            cellI.setPaddingLeft(-30);
            cellI.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f12));
            header.addCell(cellI);

            PdfPCell cellL = new PdfPCell();
            cellL.setBorder(Rectangle.UNDEFINED);
            cellL.setColspan(2);
            cellL.setPhrase(new Paragraph(String.format("联系人：%s", head.getString("Contact_")), f12));
            header.addCell(cellL);

            PdfPCell cellM = new PdfPCell();
            cellM.setBorder(Rectangle.UNDEFINED);
            cellM.setColspan(2);
            cellM.setPaddingLeft(-30);
            cellM.setPhrase(new Paragraph(String.format("下单日期：%s", head.getFastDate("TBDate_")), f12));
            header.addCell(cellM);

            PdfPCell cellJ = new PdfPCell();
            cellJ.setBorder(Rectangle.UNDEFINED);
            cellJ.setColspan(2);
            cellJ.setPhrase(new Paragraph(String.format("地址：%s", head.getString("OurAddress_")), f12));
            header.addCell(cellJ);

            PdfPCell cellN = new PdfPCell();
            cellN.setBorder(Rectangle.UNDEFINED);
            cellN.setColspan(2);
            cellN.setPaddingLeft(-30);
            // getPayTypeName turns the numeric PayType_ into its label.
            String payTypeName = this.getPayTypeName(head);
            cellN.setPhrase(new Paragraph(String.format("付款方式：%s", payTypeName), f12));
            header.addCell(cellN);

            PdfPCell cellK = new PdfPCell();
            cellK.setBorder(Rectangle.UNDEFINED);
            cellK.setColspan(2);
            cellK.setPhrase(new Paragraph(String.format("电话：%s", head.getString("Tel_")), f12));
            header.addCell(cellK);

            PdfPCell cellO = new PdfPCell();
            cellO.setBorder(Rectangle.UNDEFINED);
            cellO.setColspan(2);
            cellO.setPaddingLeft(-30);
            cellO.setPhrase(new Paragraph(String.format("要求交期：%s", head.getFastDate("ReceiveDate_")), f12));
            header.addCell(cellO);
        } catch (Exception ex) {
            // setWidths throws a checked DocumentException. It is wrapped here so initColumns and
            // onEndPage can call this method without declaring it.
            throw new ExceptionConverter(ex);
        }
        return header;
    }

}
