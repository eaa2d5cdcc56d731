/*
 * Builds a PDF purchase order: a repeating page header with company, supplier and order details, a
 * six-column table of order lines, and a closing block with the total, fixed order terms and
 * signature lines. The constructor sets the file name and the page margins. initColumns defines
 * the body columns, and outputTableSum appends the total, terms and signatures as extra rows of
 * the same body table. onEndPage draws the header above the top margin of each page from the
 * dataset's head row, so the 165-point top margin has to leave room for that header.
 */
package site.obvoro.trade.forms.export;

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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranReportDA34_A4 extends AbstractTranReport {

    /**
     * The top margin of 160 + 5 points keeps body rows below the header table, which onEndPage
     * draws starting 10 points under the page top.
     */
    public TranReportDA34_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("采购订单");
        getTemplate().setMarginBottom(10);
        getTemplate().setMarginTop(160 + 5);
        getTemplate().setMarginRight(20);
        getTemplate().setMarginLeft(20);
        setShowRemarkChild(true);
    }

    /**
     * Six columns with relative widths 2, 8, 10, 4, 4 and 4 (32 in total), so the specification
     * column gets 10/32 of the table width. The first argument of each column is the dataset field
     * it reads.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Desc_", "品名", 8));
        template.addColumn(new StringColumn("Spec_", "规格", 10));
        template.addColumn(new NumberColumn("Num1_", "数量", 4));
        template.addColumn(new NumberColumn("AreaOriUP", "面积单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "总金额", 4));
    }

    /**
     * Appends the order's footer rows to the body table after the detail rows: a total row, a
     * heading and fourteen order terms, then signature cells. A single cell object is reused for
     * the total and the terms. Its border, alignment, colspan and padding settings carry forward
     * to every later addCell until they are changed, so the order of the setter calls decides how
     * each row looks.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cellTableFoot = createDataCell();
        //总金额
        SumRecord srd = new SumRecord(getTemplate().dataSet());
        // SumRecord totals only the listed field, OriAmount_, over the dataset. For example, two
        // lines of 100 and 250.5 give 350.5.
        srd.addField("OriAmount_");
        srd.run();
        String sumAmount = Utils.formatFloat("#.##", srd.getDouble("OriAmount_"));
        DataRow head = getTemplate().dataSet().head();

        //汇总
        cellTableFoot.setPhrase(new Paragraph("汇总", getFont10()));
        // The label spans the first five columns and the amount takes the sixth, so together they
        // fill one six-column row and the total sits under the amount column.
        cellTableFoot.setColspan(5);
        cellTableFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellTableFoot.setPhrase(new Paragraph(sumAmount, getFont10()));
        cellTableFoot.setColspan(1);
        tableBody.addCell(cellTableFoot);

        //订单条款
        Font estimatedBoldFont = new Font(getChineseFont(), 16, Font.NORMAL);
        Font estimatedItalicFont = new Font(getChineseFont(), 12, Font.NORMAL);
        // From here on the reused cell keeps this border setup for every term row, because nothing
        // later sets the border again.
        cellTableFoot.setBorder(PdfPCell.UNDEFINED);
        cellTableFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellTableFoot.setPhrase(new Paragraph("订单条款：", estimatedBoldFont));
        cellTableFoot.setColspan(8);
        cellTableFoot.disableBorderSide(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.TOP);
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("1.来料必须达到ROHS 2.0；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("2.供方接单后必须在24小时内签章确认回传，否则本公司视为供方已接订单；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("3.交货时请在送货单上注明订单编号，交货数量，并签盖我司货章以便结算；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("4.包装方式：产品包装请按我司要求写上客户的物料编码；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("5.交货品质：我司因供方提供的物料不良造成的其它费用也由供方承担；", estimatedItalicFont));
        // Padding bottom 5 set here also applies to terms 6 to 13, since the cell is not reset
        // between rows. Term 14 raises it to 50 to leave space above the signature row.
        cellTableFoot.setPaddingBottom(5);
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("6.贵公司交货如有困难，应事先与本公司协商，如未经本公司同意逾期无法交货时，本司保留取消订单或扣除30％货款的权利；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("7.若供方所供货物产品质量出现问题，在24小时内未作处理，本公司有权更具需要选择退货、换货、挑选扣工时或销毁等任意一种处理方式，被我司判定为退货的材料必须在7天内取回，否则我司有权做报废处理；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("8.送货时须附带贵公司产品品质出货检验报告、材质证明、可靠性测试报告，提供的各类报告必须真实有效，否则IQC有权判定拒收并追究贵司责任；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("9.若所交货物品质不良或不符合规格而需要本公司返工、修理时，供方应承担费用，其标准费用为30元/小时/人；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("10.交货时超出订单数量本公司有权拒收，数量不足部分按短一罚十处理，所罚货款在当月货款中扣除；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("11.对帐时间为每月1日至10日;否则逾期至下月；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("12.供方提供的产品必须符合国家的环保要求；", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("13.传真件有效。", estimatedItalicFont));
        tableBody.addCell(cellTableFoot);

        cellTableFoot.setPhrase(new Paragraph("14.如对合同执行有争议，双方协商解决，协商不成时，可在我司所在地区法院进行起诉，所有起诉费用（含律师费及交通费等）均由败诉方承担。", estimatedItalicFont));
        cellTableFoot.setPaddingBottom(50);
        tableBody.addCell(cellTableFoot);

        //签章
        PdfPCell cellSignature = new PdfPCell();
        cellSignature.setPhrase(new Paragraph("申请人：张三", estimatedItalicFont));
        cellSignature.setBorder(PdfPCell.UNDEFINED);
        cellSignature.setColspan(2);
        cellSignature.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cellSignature);

        cellSignature = new PdfPCell();
        // The purchaser's name comes from the head row's AppUser_ field. The other signature
        // labels are fixed text.
        cellSignature.setPhrase(new Paragraph(String.format("采购：%s", head.getString("AppUser_")), estimatedItalicFont));
        cellSignature.setBorder(PdfPCell.UNDEFINED);
        cellSignature.setColspan(1);
        // The negative left paddings on this and the following signature cells shift their text
        // left from the normal cell start.
        cellSignature.setPaddingLeft(-75);
        cellSignature.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cellSignature);

        cellSignature = new PdfPCell();
        cellSignature.setPhrase(new Paragraph("审核：李四", estimatedItalicFont));
        cellSignature.setBorder(PdfPCell.UNDEFINED);
        cellSignature.setColspan(1);
        cellSignature.setPaddingLeft(-120);
        cellSignature.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cellSignature);

        cellSignature = new PdfPCell();
        cellSignature.setPhrase(new Paragraph("核准：", estimatedItalicFont));
        cellSignature.setBorder(PdfPCell.UNDEFINED);
        cellSignature.setColspan(1);
        cellSignature.disableBorderSide(Rectangle.BOTTOM);
        cellSignature.setPaddingLeft(-90);
        tableBody.addCell(cellSignature);

        cellSignature = new PdfPCell();
        cellSignature.setPhrase(new Paragraph("供方回签：", estimatedItalicFont));
        cellSignature.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellSignature.setBorder(PdfPCell.UNDEFINED);
        cellSignature.setColspan(2);
        cellSignature.setPaddingLeft(-155);
        cellSignature.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cellSignature);
    }

    /**
     * Returns no separate foot table, because the totals, terms and signatures are already added
     * to the body table by outputTableSum.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Runs as the iText end-of-page event, so the header is rebuilt and drawn again on every page
     * from the same head row. setWidths throws checked exceptions that this signature cannot
     * declare, so any failure is rethrown wrapped in iText's unchecked ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font estimatedBoldFont18 = new Font(getChineseFont(), 18, Font.NORMAL);
            Font estimatedBoldFont12 = new Font(getChineseFont(), 12, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // Three equal columns (15:15:15) spanning the width between the left and right
            // margins. For a page 595 points wide that is 555 points, or 185 per column.
            PdfPTable table = new PdfPTable(3);
            // A total width is required because writeSelectedRows places the table at absolute
            // coordinates, outside the normal document flow that would otherwise size it.
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            int[] headWidths = new int[]{15, 15, 15};
            table.setWidths(headWidths);
            //表头
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(PdfPCell.UNDEFINED);
            cellTitle.setPhrase(new Paragraph(head.getString("OurCorpName_"), estimatedBoldFont18));
            cellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTitle.setColspan(3);
            table.addCell(cellTitle);
            //标题
            cellTitle = new PdfPCell();
            cellTitle.setBorder(PdfPCell.UNDEFINED);
            cellTitle.setPhrase(new Paragraph("采　购　单", estimatedBoldFont18));
            cellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTitle.setColspan(3);
            cellTitle.setPaddingTop(5);
            cellTitle.setPaddingBottom(5);
            table.addCell(cellTitle);
            //TEL FAX 交货地址
            PdfPCell cellTelFax = new PdfPCell();
            cellTelFax.setBorder(PdfPCell.UNDEFINED);
            cellTelFax.setPhrase(new Paragraph("TEL：0000-00000000", estimatedBoldFont12));
            cellTelFax.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTelFax.setPaddingRight(-60);
            cellTelFax.setColspan(1);
            table.addCell(cellTelFax);

            cellTelFax = new PdfPCell();
            cellTelFax.setBorder(PdfPCell.UNDEFINED);
            cellTelFax.setPhrase(new Paragraph("FAX：0000-00000001", estimatedBoldFont12));
            cellTelFax.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTelFax.setColspan(2);
            table.addCell(cellTelFax);

            cellTelFax = new PdfPCell();
            cellTelFax.setBorder(PdfPCell.UNDEFINED);
            cellTelFax.setPhrase(new Paragraph("交货地址:示例市示例区示例路1号A栋1楼", estimatedBoldFont12));
            cellTelFax.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTelFax.setColspan(3);
            cellTelFax.setPaddingTop(5);
            cellTelFax.setPaddingBottom(5);
            table.addCell(cellTelFax);

            //第二行
            PdfPCell cellDetail1 = new PdfPCell();
            cellDetail1.setBorder(PdfPCell.UNDEFINED);
            cellDetail1.setPhrase(new Paragraph(String.format("供方：%s", head.getString("SupName_")), estimatedBoldFont12));

            table.addCell(cellDetail1);
            cellDetail1 = new PdfPCell();
            cellDetail1.setBorder(PdfPCell.UNDEFINED);
            cellDetail1.setPhrase(new Paragraph(String.format("供应商编号：%s", head.getString("SupCode_")), estimatedBoldFont12));
            table.addCell(cellDetail1);
            cellDetail1 = new PdfPCell();
            cellDetail1.setBorder(PdfPCell.UNDEFINED);
            cellDetail1.setPhrase(new Paragraph(String.format("联系人：%s", head.getString("Contact_")), estimatedBoldFont12));
            table.addCell(cellDetail1);
            //第3行
            PdfPCell cellDetail2 = new PdfPCell();
            cellDetail2.setBorder(PdfPCell.UNDEFINED);
            cellDetail2.setPhrase(new Paragraph(String.format("电话：%s", head.getString("OurTel_")), estimatedBoldFont12));
            table.addCell(cellDetail2);
            cellDetail2 = new PdfPCell();
            cellDetail2.setBorder(PdfPCell.UNDEFINED);
            cellDetail2.setPhrase(new Paragraph(String.format("传真：%s", head.getString("Fox_")), estimatedBoldFont12));
            table.addCell(cellDetail2);
            cellDetail2 = new PdfPCell();
            cellDetail2.setBorder(PdfPCell.UNDEFINED);
            cellDetail2.setPhrase(new Paragraph(String.format("手机：%s", head.getString("Mobile_")), estimatedBoldFont12));
            table.addCell(cellDetail2);
            //第4行
            PdfPCell cellDetail3 = new PdfPCell();
            cellDetail3.setBorder(PdfPCell.UNDEFINED);
            // The payment terms are read from the head row's Remark_ field.
            cellDetail3.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("Remark_")), estimatedBoldFont12));
            table.addCell(cellDetail3);
            cellDetail3 = new PdfPCell();
            cellDetail3.setBorder(PdfPCell.UNDEFINED);
            cellDetail3.setPhrase(new Paragraph("币别：人民币", estimatedBoldFont12));
            table.addCell(cellDetail3);
            cellDetail3 = new PdfPCell();
            cellDetail3.setBorder(PdfPCell.UNDEFINED);
            cellDetail3.setPhrase(new Paragraph(String.format("采购单号：%s", head.getString("TBNo_")), estimatedBoldFont12));
            table.addCell(cellDetail3);
            //第5行
            PdfPCell cellDetail5 = new PdfPCell();
            cellDetail5.setBorder(PdfPCell.UNDEFINED);
            // The delivery date and order date come from the head row through getFastDate,
            // formatted with getDate.
            cellDetail5.setPhrase(new Paragraph(String.format("采购交期：%s", head.getFastDate("ReceiveDate_").getDate()), estimatedBoldFont12));
            table.addCell(cellDetail5);
            cellDetail5 = new PdfPCell();
            cellDetail5.setBorder(PdfPCell.UNDEFINED);
            // The rate is multiplied by 100 as a double and then concatenated, so a TaxRate_ of
            // 0.25 prints as "25.0%" with one decimal place.
            cellDetail5.setPhrase(new Paragraph(String.format("税别：%s", (head.getDouble("TaxRate_") * 100) + "%"), estimatedBoldFont12));
            table.addCell(cellDetail5);
            cellDetail5 = new PdfPCell();
            cellDetail5.setBorder(PdfPCell.UNDEFINED);
            cellDetail5.setPhrase(new Paragraph(String.format("采购日期：%s", head.getFastDate("TBDate_").getDate()), estimatedBoldFont12));
            table.addCell(cellDetail5);

            //将第0至8行写到页面顶部，横坐标为左边距，纵坐标为页高减10
            table.writeSelectedRows(0, 8, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
