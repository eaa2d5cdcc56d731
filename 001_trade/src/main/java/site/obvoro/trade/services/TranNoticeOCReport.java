/*
 * Builds a delivery-notice PDF as a letter to the buyer. Names and contact details come from the
 * template's dataset head, and one numbered line is written per body row. The constructor sets the
 * file name and page margins. initColumns registers a single narrow column. The whole letter is
 * laid out as a borderless four-column table in onEndPage and drawn at a fixed position on the
 * page, reading the shared template dataset.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * 发货通知单
 */
public class TranNoticeOCReport extends AbstractTranReport {
    /**
     * Margins are in PDF points; the left and right values of 40 are reused in onEndPage to size
     * and place the letter table.
     */
    public TranNoticeOCReport(HttpServletResponse response) {
        super(response);
        super.setShowBorder(false);
        // 标题
        getTemplate().setFileName("发货通知单");
        // 可写区域上边界
        getTemplate().setMarginTop(30);
        // 可写区域左边界
        getTemplate().setMarginLeft(40);
        // 可写区域右边界
        getTemplate().setMarginRight(40);
        // 可写区域下边界
        getTemplate().setMarginBottom(40);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Only the item column It_ is declared, with width 2 and right alignment, because the
        // letter body is drawn by onEndPage instead.
        template.addColumn(new StringColumn("It_", "", 2).setAlign("right"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * The letter is redrawn whenever this page-end handler runs. Checked iText errors such as
     * those from setWidths are rethrown as the unchecked ExceptionConverter, since this method
     * cannot declare them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f18 = new Font(this.getChineseFont(), 18, Font.NORMAL);
            Font f14 = new Font(this.getChineseFont(), 14, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            DataSet dataSet = getTemplate().dataSet();

            // Every cell below spans all 4 columns, so the 18:10:10:10 widths only set up the
            // grid. The total width is the page width minus both margins, e.g. 595 - 40 - 40 = 515
            // points.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[] { 18, 10, 10, 10 });

            // 表名
            PdfPCell cell1 = new PdfPCell();
            // Each row is a borderless cell; rows holding a single space with bottom padding act
            // as blank lines between sections.
            cell1.setPaddingTop(40);
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setVerticalAlignment(Element.ALIGN_CENTER);
            cell1.setColspan(4);
            cell1.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell1);

            // 空一行
            PdfPCell cell1_1 = new PdfPCell();
            cell1_1.setBorder(PdfPCell.UNDEFINED);
            cell1_1.setColspan(4);
            cell1_1.setPaddingBottom(10);
            cell1_1.setPhrase(new Paragraph(" ", f14));
            table.addCell(cell1_1);

            // 称呼
            PdfPCell cell21 = new PdfPCell();
            cell21.setBorder(PdfPCell.UNDEFINED);
            cell21.setColspan(4);
            cell21.setPaddingBottom(10);
            // The salutation is filled in with the buyer's nickname from the dataset head.
            cell21.setPhrase(new Paragraph(String.format("尊敬的%s：", head.getString("BuyerNick_")), f14));
            table.addCell(cell21);

            // 空一行
            PdfPCell cell2_1 = new PdfPCell();
            cell2_1.setBorder(PdfPCell.UNDEFINED);
            cell2_1.setColspan(4);
            cell2_1.setPhrase(new Paragraph(" ", f14));
            table.addCell(cell2_1);

            // 内容1
            PdfPCell cell31 = new PdfPCell();
            cell31.setColspan(4);
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setPaddingBottom(15);
            cell31.setPhrase(new Paragraph("　　感谢您对【星河商贸】的支持和认同！"
                    + "您的订单我们已经受理，我们会尽快按照", f14));
            table.addCell(cell31);

            // 内容2
            PdfPCell cell3_2 = new PdfPCell();
            cell3_2.setColspan(4);
            cell3_2.setBorder(PdfPCell.UNDEFINED);
            cell3_2.setPhrase(new Paragraph("您的要求发货，您的订货明细如下：", f14));
            table.addCell(cell3_2);

            // 空一行
            PdfPCell cell3_1 = new PdfPCell();
            cell3_1.setBorder(PdfPCell.UNDEFINED);
            cell3_1.setColspan(4);
            cell3_1.setPaddingBottom(10);
            cell3_1.setPhrase(new Paragraph(" ", f14));
            table.addCell(cell3_1);

            // The cursor is reset before fetch() walks the body rows, so each record yields one
            // numbered item line.
            dataSet.first();
            while (dataSet.fetch()) {
                PdfPCell cell8 = new PdfPCell();
                cell8.setColspan(4);
                cell8.setBorder(PdfPCell.UNDEFINED);
                String descSpec = dataSet.getString("Desc_") + " " + dataSet.getString("Spec_");// 品名型号
                double num = dataSet.getDouble("Num_");// 数量
                String unit = dataSet.getString("Unit_");// 单位
                // Because num is a double, "%s" prints it with a decimal part. For example, record
                // 1 with Desc_ "Pen", Spec_ "A5", Num_ 3 and Unit_ "box" gives "1. Pen A5，3.0
                // box".
                String text = String.format("%s. %s，%s %s", dataSet.recNo(), descSpec, num, unit);
                cell8.setPhrase(new Paragraph(text, f14));
                // Every item except the last gets 15 points of bottom padding; the last relies on
                // the blank row that follows.
                if (dataSet.recNo() != dataSet.size()) {
                    cell8.setPaddingBottom(15);
                }
                table.addCell(cell8);
            }

            // 空一行
            PdfPCell cell4_1 = new PdfPCell();
            cell4_1.setBorder(PdfPCell.UNDEFINED);
            cell4_1.setColspan(4);
            cell4_1.setPaddingBottom(10);
            cell4_1.setPhrase(new Paragraph(" ", f14));
            table.addCell(cell4_1);

            // 内容3
            PdfPCell cell41 = new PdfPCell();
            cell41.setColspan(4);
            cell41.setPaddingBottom(15);
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setPhrase(new Paragraph("您有任何疑问和问题可以向总部反馈，具体联系方式如下：", f14));
            table.addCell(cell41);

            // 内容4
            PdfPCell cell51 = new PdfPCell();
            cell51.setColspan(4);
            cell51.setPaddingBottom(15);
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setPhrase(new Paragraph("星河商贸总部：", f14));
            table.addCell(cell51);

            // 内容5
            PdfPCell cell61 = new PdfPCell();
            cell61.setColspan(4);
            cell61.setPaddingBottom(15);
            cell61.setBorder(PdfPCell.UNDEFINED);
            // The phone number, address and company name all come from the same dataset head that
            // supplied the buyer nickname.
            cell61.setPhrase(new Paragraph("联系电话：" + head.getString("CorpTel_"), f14));
            table.addCell(cell61);

            // 内容6
            PdfPCell cell71 = new PdfPCell();
            cell71.setColspan(4);
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setPhrase(new Paragraph("地　　址：" + head.getString("CorpAddress_"), f14));
            table.addCell(cell71);

            // 空一行
            PdfPCell cell9_1 = new PdfPCell();
            cell9_1.setBorder(PdfPCell.UNDEFINED);
            cell9_1.setColspan(4);
            cell9_1.setPaddingBottom(10);
            cell9_1.setPhrase(new Paragraph(" ", f14));
            table.addCell(cell9_1);

            // 公司名称
            PdfPCell cell81 = new PdfPCell();
            // The company name and the date are right-aligned to form the signature block.
            cell81.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell81.setColspan(4);
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setPaddingBottom(15);
            cell81.setPhrase(new Paragraph(head.getString("CorpName_"), f14));
            table.addCell(cell81);

            // 日期
            Datetime dt = new Datetime();
            // The date is the current time when the page is drawn, shown as year 年 month 月 day 日
            // with no zero padding.
            String yearMonthDay = dt.getYear() + "年" + dt.get(Datetime.DateType.Month) + "月"
                    + dt.get(Datetime.DateType.Day) + "日";
            PdfPCell cell91 = new PdfPCell();
            cell91.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell91.setColspan(4);
            cell91.setBorder(PdfPCell.UNDEFINED);
            cell91.setPhrase(new Paragraph(yearMonthDay, f14));
            table.addCell(cell91);

            // 加入到cb中
            table.writeSelectedRows(0, 50, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
