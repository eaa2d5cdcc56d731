/*
 * Renders a purchase contract as an A4 PDF through the shared transaction report base. initColumns
 * defines the eight-column item grid. outputTableSum appends the totals, the numbered contract
 * clauses and a two-party signature block under the item rows. onEndPage stamps a header onto each
 * page at a fixed position. All three read the same template data set: its head row supplies the
 * second party's name and address, the remark, the contract number and the signing date, and its
 * body rows supply the line items. The 120pt top margin set in the constructor and the smaller
 * margins set in onEndPage let only the first page hold the full contract heading.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.DateColumn;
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

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.custom.MoneyConvertToChinese;

/**
 * 采购合同A4打印
 */
public class TranReportDA33_A4 extends AbstractTranReport {

    /**
     * Sets the output file name and a 120pt top margin on the template, which leaves space on the
     * first page for the heading block that onEndPage writes at a fixed position near the top
     * edge.
     */
    public TranReportDA33_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("采购合同");
        this.getTemplate().setMarginTop(120);
    }

    /**
     * Declares the eight body columns in display order, with widths 2, 12, 8, 4, 5, 5, 6 and 8 as
     * relative weights that add up to 50. Because there are eight columns, outputTableSum builds
     * each row from two spans of 4 or from one span of 8, so every row fills the grid exactly.
     * Keys such as Num_ and OriAmount_ must exist in the body rows of the template data set.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Desc_", "型号", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "描述", 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量（PCS）", 4));
        template.addColumn(new NumberColumn("OriUP_", "含税单价(元)", 5));
        template.addColumn(new NumberColumn("OriAmount_", "总价(元)", 5));
        template.addColumn(new DateColumn("ReceiveDate_", "交货时间", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * Runs after the item rows and appends everything below them: a totals row split into two
     * halves, thirteen numbered clauses in full-width rows, and the signature block. In every row
     * the colspans add up to the table's eight columns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // This one data cell is reused for the totals row and all clause rows. Its settings are
        // never reset between rows, so the colspan and borders set for the remark row stay in
        // force for every clause after it.
        PdfPCell cell = createDataCell();

        // SumRecord totals the named fields over the data set's rows. run must come after addField
        // and before getDouble reads the total.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        double sumAmount = sum.getDouble("OriAmount_");

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The left half of the totals row (4 of 8 columns) shows the numeric sum, formatted with
        // the #.## pattern.
        cell.setPhrase(new Paragraph(String.format(" 合计金额： %s 元", Utils.formatFloat("#.##", sumAmount)), getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        // The same sum is also written in Chinese currency words for the right half. When that
        // text begins with 元, 零 is appended to it before it prints.
        String convert = MoneyConvertToChinese.convert(sumAmount);
        String start = convert.substring(0, 1);
        if ("元".equals(start)) {
            convert = convert + "零";
        }

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // In String.format, %% produces a literal percent sign, so the printed note reads 13%. The
        // tax note is fixed text and does not come from the data.
        cell.setPhrase(new Paragraph(String.format(" 大写： %s (含13%%增值税)", convert), getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        // From here on each row spans all eight columns. The remark row takes its text from the
        // head record's Remark_. Disabling the left, top and right sides leaves only bottom rules,
        // which separate the clause rows from each other.
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setPhrase(new Paragraph("一.备注：" + this.getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        cell.setColspan(8);
        cell.disableBorderSide(Rectangle.LEFT | Rectangle.TOP | Rectangle.RIGHT);
        tableBody.addCell(cell);

        // Clauses two to thirteen are fixed text. Only the phrase changes for each one, while the
        // span of 8 and the border settings carry over from the remark row.
        cell.setPhrase(new Paragraph("二.交(提)货地点：甲方办公地" +
                " 收货人信息：示例市示例区示例路1号A座101 张三 13800000000", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("三.运输方式及到达站(港)和费用负担：顺丰快递至甲方，运费由乙方承担", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("四.保密协议：甲乙双方保证对合作的相关内容保守密码，未经对方同意不得向任何第三方透露。", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("五.质保期限：1年", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("六.验收标准：按双方签订的技术协议或规格书验收", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("七.对供方技术状态控制的要求：若乙方产品技术状态发生变化，则须立即以书面形式通知甲方。" +
                "如若因乙方通知不及时产生质量问题，乙方须承担全部责任。", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("八.出货文件：需附送货单", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("九.结算方式及期限：票到付款", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("十.合同经双方签字盖章确认后，不接受取消。", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("十一.违约责任：按《合同法》执行，如乙方不能按期交货，" +
                "每天按合同总额的0.5%支付违约金给甲方，不可抗力因素除外。", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("十二.解决合同纠纷方式：本合同履行中发生争议，双方当事人应及时协商解决，" +
                "协商不成可申请有关部门进行调解。协调不成或调解未达成协议，双方当事人同意由——————仲裁" +
                "委员会仲裁（双方当事未在本合同中约定仲裁机构，事后未达成书面仲裁协议的，可向甲方所在" +
                "地人民法院起诉）。", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("十三．其它事项：乙方应建立所生产产品的加工过程及检验记录，" +
                "并按用户要求保存3年，以便在需要时向用户提供质量追溯。", getFont10()));
        tableBody.addCell(cell);

        // The signature block uses new cells instead of the reused clause cell, so each one starts
        // with all four borders. In each row a first-party cell fills the left four columns and a
        // second-party cell fills the right four, so every party's details form one boxed column.
        PdfPCell cell16 = new PdfPCell();
        cell16.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell16.setPhrase(new Paragraph("甲方", getFont10()));
        cell16.setColspan(4);
        // Caption cells keep their top border and drop the bottom, which opens each party's box.
        cell16.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cell16);
        PdfPCell cell21 = new PdfPCell();
        cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell21.setPhrase(new Paragraph("乙方", getFont10()));
        cell21.setColspan(4);
        cell21.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cell21);

        // The first party's details are fixed text. In the second party's column, Name_ and
        // OurAddress_ come from the head row, and the phone, fax, bank, account and tax lines
        // print their labels only.
        PdfPCell cell31 = new PdfPCell();
        cell31.setHorizontalAlignment(Element.ALIGN_TOP);
        cell31.setPhrase(new Paragraph("单位名称（章）：示例商贸集团", getFont10()));
        cell31.setColspan(4);
        // Middle rows drop both top and bottom borders, so each party's lines run on inside one
        // box.
        cell31.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell31);
        PdfPCell cell41 = new PdfPCell();
        cell41.setHorizontalAlignment(Element.ALIGN_TOP);
        cell41.setPhrase(new Paragraph(String.format("单位名称（章）：%s", getTemplate().dataSet().head().getString("Name_")), getFont10()));
        cell41.setColspan(4);
        cell41.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell41);

        PdfPCell cell51 = new PdfPCell();
        cell51.setHorizontalAlignment(Element.ALIGN_TOP);
        cell51.setPhrase(new Paragraph("单位地址：示例市示例区示例路1号A座100&101", getFont10()));
        cell51.setColspan(4);
        cell51.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell51);
        PdfPCell cell61 = new PdfPCell();
        cell61.setHorizontalAlignment(Element.ALIGN_TOP);
        cell61.setPhrase(new Paragraph(String.format("单位地址：%s", getTemplate().dataSet().head().getString("OurAddress_")), getFont10()));
        cell61.setColspan(4);
        cell61.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell61);

        PdfPCell cell71 = new PdfPCell();
        cell71.setHorizontalAlignment(Element.ALIGN_TOP);
        cell71.setPhrase(new Paragraph("法定代表人：", getFont10()));
        cell71.setColspan(4);
        cell71.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell71);
        PdfPCell cell81 = new PdfPCell();
        cell81.setHorizontalAlignment(Element.ALIGN_TOP);
        cell81.setPhrase(new Paragraph("法定代表人：", getFont10()));
        cell81.setColspan(4);
        cell81.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell81);

        PdfPCell cell91 = new PdfPCell();
        cell91.setHorizontalAlignment(Element.ALIGN_TOP);
        cell91.setPhrase(new Paragraph("委托代理人：", getFont10()));
        cell91.setColspan(4);
        cell91.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell91);
        PdfPCell cell101 = new PdfPCell();
        cell101.setHorizontalAlignment(Element.ALIGN_TOP);
        cell101.setPhrase(new Paragraph("委托代理人：", getFont10()));
        cell101.setColspan(4);
        cell101.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell101);

        PdfPCell cell111 = new PdfPCell();
        cell111.setHorizontalAlignment(Element.ALIGN_TOP);
        cell111.setPhrase(new Paragraph("电话：010-00000000", getFont10()));
        cell111.setColspan(4);
        cell111.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell111);
        PdfPCell cell121 = new PdfPCell();
        cell121.setHorizontalAlignment(Element.ALIGN_TOP);
        cell121.setPhrase(new Paragraph("电话：", getFont10()));
        cell121.setColspan(4);
        cell121.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell121);

        PdfPCell cell131 = new PdfPCell();
        cell131.setHorizontalAlignment(Element.ALIGN_TOP);
        cell131.setPhrase(new Paragraph("传真：", getFont10()));
        cell131.setColspan(4);
        cell131.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell131);
        PdfPCell cell141 = new PdfPCell();
        cell141.setHorizontalAlignment(Element.ALIGN_TOP);
        cell141.setPhrase(new Paragraph("传真：", getFont10()));
        cell141.setColspan(4);
        cell141.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell141);

        PdfPCell cell151 = new PdfPCell();
        cell151.setHorizontalAlignment(Element.ALIGN_TOP);
        cell151.setPhrase(new Paragraph("开户银行：中国银行深圳宝安支行", getFont10()));
        cell151.setColspan(4);
        cell151.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell151);
        PdfPCell cell161 = new PdfPCell();
        cell161.setHorizontalAlignment(Element.ALIGN_TOP);
        cell161.setPhrase(new Paragraph("开户银行：", getFont10()));
        cell161.setColspan(4);
        cell161.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell161);

        PdfPCell cell171 = new PdfPCell();
        cell171.setHorizontalAlignment(Element.ALIGN_TOP);
        cell171.setPhrase(new Paragraph("帐号：000000000000", getFont10()));
        cell171.setColspan(4);
        cell171.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell171);
        PdfPCell cell181 = new PdfPCell();
        cell181.setHorizontalAlignment(Element.ALIGN_TOP);
        cell181.setPhrase(new Paragraph("帐号：", getFont10()));
        cell181.setColspan(4);
        cell181.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cell181);

        // The tax-number rows keep their bottom border and drop the top, which closes both boxes.
        PdfPCell cell191 = new PdfPCell();
        cell191.setHorizontalAlignment(Element.ALIGN_TOP);
        cell191.setPhrase(new Paragraph("税号：000000000000000000", getFont10()));
        cell191.setColspan(4);
        cell191.disableBorderSide(Rectangle.TOP);
        tableBody.addCell(cell191);
        PdfPCell cell201 = new PdfPCell();
        cell201.setHorizontalAlignment(Element.ALIGN_TOP);
        cell201.setPhrase(new Paragraph("税号：", getFont10()));
        cell201.setColspan(4);
        cell201.disableBorderSide(Rectangle.TOP);
        tableBody.addCell(cell201);
    }

    /**
     * Returns no foot table, because outputTableSum has already written the closing terms and
     * signature block into the body table.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * An iText page event that runs as each page ends. It builds a borderless four-column table as
     * wide as the page minus the template's left and right margins. It then writes that table
     * straight onto the page's direct content at an absolute position, so the header is drawn over
     * the page and takes no part in the body flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The three font sizes are 8 for page numbers, 11 for the party and contract lines,
            // and 20 for the title.
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // The column weights are 25:12:14:4. The page-number label spans the first three
            // columns, so it ends just left of the narrow fourth column that holds the total-page
            // image.
            table.setWidths(new int[]{25, 12, 14, 4});
            // The first page gets the full contract heading in six rows: page number, title, first
            // party beside the contract number, a blank cell beside the signing place, second
            // party beside the signing time, and the heading of the item section.
            if (writer.getPageNumber() == 1) {
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                cell2.setColspan(3);
                table.addCell(cell2);
                // The total-page figure is an image built from the getTotalPage() template, so
                // whatever is drawn into that template appears on every page.
                PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage())); //总页数
                cell3.setBorder(PdfPCell.UNDEFINED);
                cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
                table.addCell(cell3);
                PdfPCell cell4 = new PdfPCell();//表头
                cell4.setBorder(PdfPCell.UNDEFINED);
                cell4.setColspan(4);
                cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell4.setPhrase(new Paragraph("采　购　合　同", f20));
                table.addCell(cell4);


                PdfPCell cell51 = new PdfPCell();
                cell51.setColspan(2);
                cell51.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                cell51.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell51.setPhrase(new Paragraph("甲方：示例商贸集团", f11));
                table.addCell(cell51);


                PdfPCell cell61 = new PdfPCell();
                cell61.setColspan(2);
                cell61.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                // The contract number comes from the head row's ManageNo_.
                cell61.setPhrase(new Paragraph(String.format("合同编号：%s", head.getString("ManageNo_")), f11));
                table.addCell(cell61);

                PdfPCell cell71 = new PdfPCell();
                cell71.setColspan(2);
                cell71.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                // This empty left cell keeps the signing-place cell in the right half of its row.
                cell71.setPhrase(new Paragraph("", f11));
                table.addCell(cell71);

                PdfPCell cell81 = new PdfPCell();
                cell81.setColspan(2);
                cell81.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                cell81.setPhrase(new Paragraph("签订地点：深圳", f11));
                table.addCell(cell81);

                PdfPCell cell91 = new PdfPCell();
                cell91.setColspan(2);
                cell91.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                cell91.setPhrase(new Paragraph(String.format("乙方：%s", head.getString("Name_")), f11));
                table.addCell(cell91);

                PdfPCell cell101 = new PdfPCell();
                cell101.setColspan(2);
                cell101.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                // The value from getFastDate is inserted with %s, so its string form is what
                // prints as the signing time.
                cell101.setPhrase(new Paragraph(String.format("签订时间：%s", head.getFastDate("TBDate_")), f11));
                table.addCell(cell101);

                PdfPCell cell111 = new PdfPCell();
                cell111.setColspan(4);
                cell111.setBorder(PdfPCell.UNDEFINED);//-1象征没有边框
                cell111.setPhrase(new Paragraph("一.产品名称、型号、数量、金额、交货时间：", f11));
                table.addCell(cell111);
                // Writes the rows from index 0. The table's top edge sits 20pt below the top of
                // the page and its left edge at the template's left margin, inside the 120pt top
                // margin reserved for the first page.
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 20, writer.getDirectContent());

            } else {
                // Later pages get only the one-row page number header, written 7pt below the top
                // edge of the page.
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(PdfPCell.UNDEFINED);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell1.setColspan(3);//设置单元格占用列数
                cell1.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", f8));
                table.addCell(cell1);
                PdfPCell cell2 = new PdfPCell(Image.getInstance(getTotalPage())); //总页数
                cell2.setBorder(PdfPCell.UNDEFINED);
                cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell2.setRight(0);
                table.addCell(cell2);
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }
            // Margins set here apply from the next page onward (left, right, top and bottom, in
            // points). As a result, pages after the first use a 20pt top margin instead of the
            // 120pt one, which suits their one-line header. The call repeats on every page with
            // the same values.
            document.setMargins(36, 36, 20, 10);//参数分别是左、右、上、下且单位都是pt
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so errors from calls such as setWidths or
            // Image.getInstance are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
