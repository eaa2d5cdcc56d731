/*
 * Builds an A4 purchase-order PDF from a DataSet. The head row carries supplier, order, contact
 * and date fields, and the body rows carry the line items. The constructor sets the page geometry
 * and file name, and initColumns declares the six body columns. outputTableSum appends a quantity
 * total and a fixed trade-terms block under the body, and outputReportFoot returns the signature
 * table. onEndPage, the page-end hook, draws a header straight onto the page content at absolute
 * positions: a tall logo, title and supplier block on page 1, and only a page counter on later
 * pages.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

//A4采购单
public class TranReportDA31_A4 extends AbstractTranReport {

    /**
     * Sizes the template to A4 (210 by 297) and names the output file. Every paragraph built later
     * with getFont10 in the body, sum and foot inherits the size set here.
     */
    public TranReportDA31_A4(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("采购单");
        // The header in onEndPage is drawn outside the document flow, so this large top margin is
        // what keeps the first page's body rows from overlapping the ten-row first-page header.
        getTemplate().setMarginTop(186);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginBottom(36F);
        // The shared font called getFont10 is enlarged to 11 points, so the sum row, terms block
        // and foot all render at 11 points despite the name.
        getFont10().setSize(11);
    }

    /**
     * Column order matters because outputTableSum fills the six-column grid by position. Its cells
     * span 3, 1, 1 and 1 columns, so the quantity total lands under Num_, the fifth column. The
     * third argument is each column's relative width, 39 units in all.
     */
    @Override
    public void initColumns(PrintTemplate report) {
        report.addColumn(new StringColumn("It_", "序", 2));
        report.addColumn(new StringColumn("Desc_", "品名", 12));
        report.addColumn(new StringColumn("Spec_", "规格", 8));
        report.addColumn(new StringColumn("Unit_", "单位", 3));
        report.addColumn(new NumberColumn("Num_", "数量", 4));
        report.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * One cell object is reconfigured and added repeatedly, so alignment, colspan and border set
     * for one addition carry over to later additions unless reset. The explicit setColspan(1)
     * calls exist for that reason.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // 汇总
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Num_ is the only field totalled; run must come before getDouble reads the result.
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The " 汇总：" label spans the first three columns (sequence, name, spec), which leaves the
        // next empty cell under Unit_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total is formatted with the "#.##" pattern and centred under the Num_
        // column.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //备注信息
        int Rowspan = 5;
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        // The terms text is fixed and identical for every order. Newlines split it into separate
        // lines inside one cell, and the trailing newline adds a blank line at the end.
        String remark = "交易条款：\n"
                + "1.收到传真确认签名（盖章）并于24小时内回传！三天内未回传，视为默认。\n"
                + "2.供应商必须遵循本单之期，如有延误，每逾期一日罚款500元，以此类推！！！！\n"
                + "3.品质不良或规格不符的供应商必须 3 日内取回该批货物并及时补回，逾期本公司概不负责。\n"
                + "4.本货币均为人民币计算。\n"
                + "5.交货地址：示例市示例区示例路1号(示例有限公司)。\n";
        // Spanning all six columns puts the terms across the full table width. The rowspan of 5
        // and the removed border make it sit as borderless text under the grid rather than as a
        // normal row.
        cell.setColspan(6);
        cell.setRowspan(Rowspan);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);
        cell.setPhrase(new Paragraph(remark, getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a four-column signature block; keepTogether stops it being split across a page break.
     * Row one holds four labels, the last showing PrintUser_ from the head row. Row two leaves
     * three columns blank and puts the current date under the preparer label.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        // As in outputTableSum, this one cell is reused for every addition, so the padding,
        // alignment and borderless style set here apply to all of them.
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(15);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setPhrase(new Paragraph("供应商回签：", getFont10()));
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审批：", getFont10()));
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format("制单：%s", dataSet.head().getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        // 签核
        cell.setPaddingTop(0);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cell);

        cell.setColspan(1);
        // The date is taken when the PDF is generated, not from any field of the order.
        cell.setPhrase(new Paragraph(new Datetime().getDate(),getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Runs once per finished page and writes a table at absolute coordinates with
     * writeSelectedRows, so nothing it draws takes space from the body flow. The fonts are created
     * again on every call from the template's Chinese base font.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font2 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font font3_blod = new Font(getChineseFont(), 11, Font.BOLD);
            Font font7 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font_Big = new Font(getChineseFont(), 20, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, so the table takes the page width
            // minus the template's left and right margins. Those widths are split 10:30:12:4
            // across the four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{10, 30, 12, 4});

            //第一页
            if (writer.getPageNumber() == 1) {

                // The logo is scaled to 80 by 80. Its negative left padding pulls it left into the
                // margin area.
                Image image = Image.getInstance(ImageConfig.Report_204017_Logo());
                image.scaleAbsolute(80, 80);
                PdfPCell cell2 = new PdfPCell(image);
                cell2.setBorder(Rectangle.UNDEFINED);
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell2.setRowspan(5);
                cell2.setPaddingLeft(-30);
                cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell2);

                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("DA31-A4  " + MyConfig.product().pdfSysName() + " 0000-00000001", font7));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(3);
                table.addCell(cell);

                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(Rectangle.UNDEFINED);
                cell3.setMinimumHeight(10);
                cell3.setPaddingRight(5);
                cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell3.setPhrase(new Paragraph(head.getString("OurCorpName_"), font_Big));
                table.addCell(cell3);

                PdfPCell cell4 = new PdfPCell();
                cell4.setBorder(Rectangle.UNDEFINED);
                cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell4.setColspan(1);
                // Paired with the next cell, this gives "第N页 ," followed by the image from
                // getTotalPage in the rightmost column.
                cell4.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", font7));
                table.addCell(cell4);

                PdfPCell cell5 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell5.setBorder(Rectangle.UNDEFINED);
                cell5.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell5.setRight(0f);
                table.addCell(cell5);

                PdfPCell cell6_cm = new PdfPCell();
                cell6_cm.setBorder(Rectangle.UNDEFINED);
                cell6_cm.setMinimumHeight(10);
                cell6_cm.setColspan(1);
                cell6_cm.setPaddingRight(20);
                cell6_cm.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell6_cm.setPhrase(new Paragraph("EXAMPLE TRADING CO., LTD", font2));
                table.addCell(cell6_cm);

                PdfPCell cell6_cm2 = new PdfPCell();
                cell6_cm2.setBorder(Rectangle.UNDEFINED);
                cell6_cm2.setColspan(2);
                cell6_cm2.setPhrase(new Paragraph("", font2));
                table.addCell(cell6_cm2);

                // 标题
                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(Rectangle.UNDEFINED);
                cell7.setColspan(1);
                cell7.setPaddingLeft(53);
                cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell7.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell7.setPhrase(new Paragraph("采　购　单", font_Big));
                table.addCell(cell7);

                PdfPCell cell6_cm3 = new PdfPCell();
                cell6_cm3.setBorder(Rectangle.UNDEFINED);
                cell6_cm3.setColspan(2);
                cell6_cm3.setPhrase(new Paragraph("", font2));
                table.addCell(cell6_cm3);

                // 英文
                PdfPCell cell7_cm = new PdfPCell();
                cell7_cm.setBorder(Rectangle.UNDEFINED);
                cell7_cm.setColspan(1);
                cell7_cm.setPaddingLeft(53);
                cell7_cm.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell7_cm.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell7_cm.setPhrase(new Paragraph("Purchase order", font2));
                table.addCell(cell7_cm);


                PdfPCell cell_rw = new PdfPCell();
                cell_rw.setBorder(Rectangle.UNDEFINED);
                cell_rw.setColspan(2);
                cell_rw.setPhrase(new Paragraph("", font2));
                table.addCell(cell_rw);

                // 供应商名称
                PdfPCell cell8 = new PdfPCell();
                cell8.setColspan(2);
                cell8.setBorder(Rectangle.UNDEFINED);
                cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell8.setPhrase(new Paragraph(String.format("供应商名称：%s", head.getString("SupName_")), font2));
                table.addCell(cell8);

                // 采购单号
                PdfPCell cell9 = new PdfPCell();
                cell9.setColspan(2);
                cell9.setBorder(Rectangle.UNDEFINED);
                cell9.setPhrase(new Paragraph(String.format("采购单号：%s", head.getString("TBNo_")), font2));
                table.addCell(cell9);

                // 联系人
                PdfPCell cell10 = new PdfPCell();
                cell10.setColspan(2);
                cell10.setBorder(Rectangle.UNDEFINED);
                cell10.setPhrase(new Paragraph(String.format("联系人：%s", head.getString("Contact_")), font2));
                table.addCell(cell10);

                // 联系人
                PdfPCell cell_lxr_xxj = new PdfPCell();
                cell_lxr_xxj.setColspan(2);
                cell_lxr_xxj.setBorder(Rectangle.UNDEFINED);
                cell_lxr_xxj.setPhrase(new Paragraph("联系人：王小姐", font2));
                table.addCell(cell_lxr_xxj);

                // 电话
                PdfPCell cell11 = new PdfPCell();
                cell11.setColspan(2);
                cell11.setBorder(Rectangle.UNDEFINED);
                //有联系人手机号码时
                if (!Utils.isEmpty(head.getString("Mobile_")) && !Utils.isEmpty(head.getString("OurTel_"))) {
                    cell11.setPhrase(new Paragraph(
                            String.format("电话：%s / %s", head.getString("Mobile_"), head.getString("OurTel_")),
                            font2));
                } else if (!Utils.isEmpty(head.getString("Mobile_"))) {
                    cell11.setPhrase(new Paragraph(String.format("电话：%s", head.getString("Mobile_")), font2));
                    //无联系人手机号码时
                } else {
                    cell11.setPhrase(new Paragraph(String.format("电话：%s", head.getString("OurTel_")), font2));
                }
                table.addCell(cell11);

                // CC电话
                PdfPCell cell_CCDh = new PdfPCell();
                cell_CCDh.setColspan(2);
                cell_CCDh.setBorder(Rectangle.UNDEFINED);
                cell_CCDh.setPhrase(new Paragraph("电话：0000-0000002", font2));
                table.addCell(cell_CCDh);

                // 传真号码
                PdfPCell cell14 = new PdfPCell();
                cell14.setColspan(2);
                cell14.setBorder(Rectangle.UNDEFINED);
                cell14.setPhrase(new Paragraph(String.format("传真：%s", head.getString("Fax_")), font2));
                table.addCell(cell14);

                // CC传真号码
                PdfPCell cell_CCCz = new PdfPCell();
                cell_CCCz.setColspan(2);
                cell_CCCz.setBorder(Rectangle.UNDEFINED);
                cell_CCCz.setPhrase(new Paragraph("传真：0000-0000003", font2));
                table.addCell(cell_CCCz);

                // 管理编号
                PdfPCell cell15 = new PdfPCell();
                cell15.setColspan(2);
                cell15.setBorder(Rectangle.UNDEFINED);
                // Only the part after the first "~" is shown, up to the next one. For example,
                // "A~B" gives "B", "A~B~C" also gives "B", and a value with no "~" is shown whole.
                String inNo = head.getString("ManageNo_");
                if (inNo.contains("~"))
                    inNo = inNo.split("~", -1)[1];
                cell15.setPhrase(new Paragraph(String.format("管理编号：%s", inNo), font3_blod));
                table.addCell(cell15);

                // 交货日期
                PdfPCell cell16 = new PdfPCell();
                cell16.setColspan(2);
                cell16.setBorder(Rectangle.UNDEFINED);
                cell16.setPhrase(new Paragraph(String.format("交货日期：%s", head.getFastDate("ReceiveDate_")), font3_blod));
                table.addCell(cell16);

                // Writes rows 0 to 9, the ten rows built above, with the table's top edge 20 units
                // below the page top and its left edge at the template's left margin.
                table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                        writer.getDirectContent());
            } else {
                // Later pages get a single row: the page label spanning three columns, then the
                // total-page image in the fourth.
                PdfPCell cell6 = new PdfPCell();
                cell6.setBorder(Rectangle.UNDEFINED);
                cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell6.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell6.setColspan(3);
                cell6.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", font7));
                table.addCell(cell6);

                PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell4.setBorder(Rectangle.UNDEFINED);
                cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell4.setRight(0f);
                table.addCell(cell4);
                // Only one row exists here, so the upper bound of 5 writes just that row. It sits
                // 7 units below the page top.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7,
                        writer.getDirectContent());
            }

            // Sets the document margins (left, right, top, bottom) on every page end, with a top
            // margin of 20. That leaves room for the one-row counter drawn on pages after the
            // first.
            document.setMargins(36F, 36F, 20F, 36F);
        } catch (Exception e) {
            // The page-end hook cannot throw checked exceptions, so failures such as loading the
            // logo or setting the widths are rethrown as iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }

    }
}
