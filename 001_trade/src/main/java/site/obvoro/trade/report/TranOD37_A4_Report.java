/*
 * Builds a printable sales contract as a PDF from the report template's data set. initColumns
 * defines the eight line-item columns. outputTableSum adds everything below the items: the total
 * in figures and in Chinese words, the order remark, the fixed contract clauses and a two-column
 * signature block for both parties. onEndPage draws a header on every page, with the full contract
 * heading on page one and only a page-number row on later pages. Both the sum section and the
 * header read contract fields from the data set's head row (ManageNo_, CusFullName_, TBDate_,
 * Remark_, FreightWay_, Address_).
 */
package site.obvoro.trade.report;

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
 * Declares no fields of its own; it only overrides AbstractTranReport hooks and reads all data and
 * settings through getTemplate().
 */
public class TranOD37_A4_Report extends AbstractTranReport {

    /**
     * Sets the output file name and a top margin of 104 on the template, which leaves room at the
     * top of each page for the header that onEndPage draws.
     */
    public TranOD37_A4_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("销售合同");
        this.getTemplate().setMarginTop(104);
    }

    /**
     * Registers eight columns whose relative widths are 2, 12, 8, 4, 5, 5, 6 and 8. The sum
     * section below relies on this count of eight: each of its rows fills either 4 + 4 or 8 column
     * spans.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Desc_", "产品名称及型号", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "描述", 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量（PCS）", 4));
        template.addColumn(new NumberColumn("OriUP_", "含税单价(元)", 5));
        template.addColumn(new NumberColumn("OriAmount_", "总价(元)", 5));
        template.addColumn(new DateColumn("OutDate_", "交货时间", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));

    }

    /**
     * Appends the closing rows to the item table. It first totals OriAmount_ over the data set,
     * then writes the amount rows, then the remark and clause rows at full width, and finally the
     * signature block as pairs of half-width cells. Every row has to add up to eight spans so that
     * the table stays aligned with initColumns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        DataRow head = this.getTemplate().dataSet().head();
        // Only OriAmount_ is summed. The resulting sumAmount feeds both the figure line and the
        // amount in words, so the two lines always show the same total.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        double sumAmount = sum.getDouble("OriAmount_");
        Font f11_blod = new Font(this.getChineseFont(), 11, Font.BOLD);
        // 合计
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Formats the total with the pattern "#.##" and puts it in a cell spanning four of the
        // eight columns, so the line in words below fills the other half of the same row.
        cell.setPhrase(new Paragraph(
                String.format(" 合计金额： %s 元", Utils.formatFloat("#.##", sumAmount)),
                getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        // 大写的金额
        String convert = MoneyConvertToChinese.convert(sumAmount);
        // Reads the first character of the Chinese conversion, so convert must contain at least
        // one character. When the text starts with "元", a "零" is appended to it.
        String start = convert.substring(0, 1);
        if ("元".equals(start))
            convert = convert + "零";
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The doubled %% is how String.format outputs a literal percent sign, so the cell reads
        // "含13%增值税".
        cell.setPhrase(new Paragraph(
                String.format(" 大写： %s (含13%%增值税)", convert), getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        // 订单备注:
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setPhrase(new Paragraph(String.format("订单备注:%s",
                head.getString("Remark_")), f11_blod));
        cell.setColspan(8);
        // Disables the top, left and right borders and keeps the bottom one, so every clause row
        // is separated from the next only by a horizontal line.
        cell.disableBorderSide(Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
        tableBody.addCell(cell);

        // 备注说明
        cell.setPhrase(new Paragraph("一.备注：因产品为非通用物料，合同一旦签订乙方不得以任何理由取消",
                f11_blod));
        tableBody.addCell(cell);
        // 交(提)货地点：
        cell.setPhrase(new Paragraph("二.交(提)货地点：乙方办公地", getFont10()));
        tableBody.addCell(cell);
        // 收货人信息：
        cell.setPhrase(new Paragraph("收货人信息：", getFont10()));
        tableBody.addCell(cell);
        // 运输方式及到达站(港)和费用负担：
        cell.setPhrase(new Paragraph("三.运输方式及到达站(港)和费用负担：顺丰快递至乙方，运费由甲方承担", getFont10()));
        tableBody.addCell(cell);
        // 保密协议：
        cell.setPhrase(new Paragraph(
                "四.保密协议：甲乙双方保证对合作的相关内容保守密码，未经对方同意不得向任何第三方透露。", getFont10()));
        tableBody.addCell(cell);
        // 质保期限：
        cell.setPhrase(new Paragraph("五.质保期限：工业级1年，军品级3年", getFont10()));
        tableBody.addCell(cell);
        // 验收标准：
        cell.setPhrase(new Paragraph("六.验收标准：按双方签订的技术协议或规格书验收", getFont10()));
        tableBody.addCell(cell);

        // 使用责任
        cell.setPhrase(new Paragraph(
                "七.使用责任：如因乙方采购“工业级”产品用于军品项目所发生的质量问题由乙方全权负责,甲方不承担任何责任。",
                getFont10()));
        tableBody.addCell(cell);

        // 出货文件
        cell.setPhrase(new Paragraph("八.出货文件：工业级附送货单，军品附检验报告，合格证和送货单", getFont10()));
        tableBody.addCell(cell);
        // 结算方式及期限
        cell.setPhrase(new Paragraph(String.format("九.结算方式及期限：%s",
                head.getString("FreightWay_")), getFont10()));
        tableBody.addCell(cell);
        // 合同经双方签字盖章确认后，不接受取消。
        cell.setPhrase(new Paragraph("十.合同经双方签字盖章确认后，不接受取消。", getFont10()));
        tableBody.addCell(cell);
        // 违约责任：按《合同法》执行，如乙方不能按期付款，每天按合同总额的0.5%支付违约金给甲方，不可抗力因素除外。
        cell.setPhrase(
                new Paragraph(
                        "十一.违约责任：按《合同法》执行，如乙方不能按期付款，每天按合同总额的0.5%支付违约金给甲方，不可抗力因素除外。",
                        getFont10()));
        tableBody.addCell(cell);
        // 解决合同纠纷方式:
        cell.setPhrase(
                new Paragraph(
                        "十二.解决合同纠纷方式：本合同履行中发生争议，双方当事人应及时协商解决，协商不成可申请有关部门进行调解。协调不成或调解未达成协议，双方当事人同意由------仲裁委员会仲裁（双方当事未在本合同中约定仲裁机构，事后未达成书面仲裁协议的，可向甲方所在地人民法院起诉。",
                        getFont10()));
        tableBody.addCell(cell);

        // 甲方(标题)
        PdfPCell cellP11 = new PdfPCell();
        cellP11.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellP11.setPhrase(new Paragraph("甲方", getFont10()));
        cellP11.setColspan(4);
        // The title cells drop only their bottom border, and the middle rows drop both top and
        // bottom. The combined effect is two tall boxes with no inner horizontal lines.
        cellP11.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cellP11);
        // 乙方(标题)
        PdfPCell cellP12 = new PdfPCell();
        cellP12.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellP12.setPhrase(new Paragraph("乙方", getFont10()));
        cellP12.setColspan(4);
        cellP12.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cellP12);

        // 单位名称（章）
        PdfPCell cellP17 = new PdfPCell();
        cellP17.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP17.setPhrase(new Paragraph("单位名称（章）：示例电子集团", getFont10()));
        cellP17.setColspan(4);
        cellP17.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP17);
        // 单位名称（章）
        PdfPCell cellP18 = new PdfPCell();
        cellP18.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP18.setPhrase(
                new Paragraph(String.format("单位名称（章）：%s", head.getString("CusFullName_")), getFont10()));
        cellP18.setColspan(4);
        cellP18.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP18);

        // 单位地址：
        PdfPCell cellP1A = new PdfPCell();
        cellP1A.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1A.setPhrase(new Paragraph("单位地址：示例市示范区演示路1号", getFont10()));
        cellP1A.setColspan(4);
        cellP1A.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1A);
        // 单位地址：
        PdfPCell cellP1B = new PdfPCell();
        cellP1B.setHorizontalAlignment(Element.ALIGN_TOP);
        // The customer address comes from the head field Address_. The matching left cell holds
        // fixed text.
        cellP1B.setPhrase(new Paragraph(String.format("单位地址：%s", head.getString("Address_")), getFont10()));
        cellP1B.setColspan(4);
        cellP1B.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1B);

        // 法定代表人
        PdfPCell cellP1C = new PdfPCell();
        cellP1C.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1C.setPhrase(new Paragraph("法定代表人：", getFont10()));
        cellP1C.setColspan(4);
        cellP1C.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1C);
        // 法定代表人
        PdfPCell cellP1D = new PdfPCell();
        cellP1D.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1D.setPhrase(new Paragraph("法定代表人：", getFont10()));
        cellP1D.setColspan(4);
        cellP1D.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1D);

        // 委托代理人
        PdfPCell cellP1E = new PdfPCell();
        cellP1E.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1E.setPhrase(new Paragraph("委托代理人：", getFont10()));
        cellP1E.setColspan(4);
        cellP1E.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1E);
        // 委托代理人
        PdfPCell cellP1F = new PdfPCell();
        cellP1F.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1F.setPhrase(new Paragraph("委托代理人：", getFont10()));
        cellP1F.setColspan(4);
        cellP1F.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1F);

        // 电话
        PdfPCell cellP19 = new PdfPCell();
        cellP19.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP19.setPhrase(new Paragraph("电话：0000-00000000", getFont10()));
        cellP19.setColspan(4);
        cellP19.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP19);
        // 电话
        PdfPCell cellP1G = new PdfPCell();
        cellP1G.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1G.setPhrase(new Paragraph("电话：", getFont10()));
        cellP1G.setColspan(4);
        cellP1G.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1G);

        // 传真
        PdfPCell cellP1H = new PdfPCell();
        cellP1H.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1H.setPhrase(new Paragraph("传真：", getFont10()));
        cellP1H.setColspan(4);
        cellP1H.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1H);
        // 传真
        PdfPCell cellP1J = new PdfPCell();
        cellP1J.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1J.setPhrase(new Paragraph("传真：", getFont10()));
        cellP1J.setColspan(4);
        cellP1J.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1J);

        // 开户银行
        PdfPCell cellP1K = new PdfPCell();
        cellP1K.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1K.setPhrase(new Paragraph("开户银行：中国银行深圳宝安支行", getFont10()));
        cellP1K.setColspan(4);
        cellP1K.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1K);
        // 开户银行
        PdfPCell cellP1L = new PdfPCell();
        cellP1L.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1L.setPhrase(new Paragraph("开户银行：", getFont10()));
        cellP1L.setColspan(4);
        cellP1L.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1L);

        // 账号
        PdfPCell cellP1M = new PdfPCell();
        cellP1M.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1M.setPhrase(new Paragraph("帐号：000000000000", getFont10()));
        cellP1M.setColspan(4);
        cellP1M.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1M);
        // 账号
        PdfPCell cellP1N = new PdfPCell();
        cellP1N.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1N.setPhrase(new Paragraph("帐号：", getFont10()));
        cellP1N.setColspan(4);
        cellP1N.disableBorderSide(Rectangle.TOP | Rectangle.BOTTOM);
        tableBody.addCell(cellP1N);

        // 税号
        PdfPCell cellP1P = new PdfPCell();
        cellP1P.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1P.setPhrase(new Paragraph("税号：000000000000000000", getFont10()));
        cellP1P.setColspan(4);
        // The last pair, the tax number, removes only the top border, so its bottom border closes
        // both signature boxes.
        cellP1P.disableBorderSide(Rectangle.TOP);
        tableBody.addCell(cellP1P);
        // 税号
        PdfPCell cellP1Q = new PdfPCell();
        cellP1Q.setHorizontalAlignment(Element.ALIGN_TOP);
        cellP1Q.setPhrase(new Paragraph("税号：", getFont10()));
        cellP1Q.setColspan(4);
        cellP1Q.disableBorderSide(Rectangle.TOP);
        tableBody.addCell(cellP1Q);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Runs at the end of each page and draws a header table straight onto the page content at
     * absolute coordinates, outside the normal document flow. Page one gets page numbering, the
     * title, both parties, the contract number, the signing place and the signing date; every
     * later page gets only the page-number row.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f11 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font f20 = new Font(this.getChineseFont(), 20, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // Uses a four-column table with relative widths 25:12:14:4. Its total width is the
            // page width minus the template's left and right margins, so the header lines up with
            // the body table.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{25, 12, 14, 4});
            // Checks the page number on each call, so only the first page gets the full contract
            // heading.
            if (writer.getPageNumber() == 1) {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // The "第n页" text spans three columns and is right-aligned. It sits against the
                // fourth column, where the image from getTotalPage() is placed.
                cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                cell.setColspan(3);
                table.addCell(cell);
                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // The title spans all four columns and is centred. It uses the 20-point font,
                // while the party details use 11 points.
                cell.setPhrase(new Paragraph("销　售　合　同", f20));
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph("甲方：示例电子集团", f11));
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                // The contract number is taken from the head field ManageNo_ and sits in the right
                // half of the row that 甲方 starts.
                cell.setPhrase(new Paragraph(String.format("合同编号：%s", head.getString("ManageNo_")), f11));
                table.addCell(cell);

                // This empty half-row cell pushes 签订地点 into the right half of its own row, keeping
                // it under the contract number.
                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("", f11));
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("签订地点：深圳", f11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("乙方：%s", head.getString("CusFullName_")), f11));
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                // The signing time comes from the head field TBDate_, read with getFastDate.
                cell.setPhrase(new Paragraph(String.format("签订时间：%s", head.getFastDate("TBDate_")), f11));
                table.addCell(cell);

                // Writes the table with its left edge at the template's left margin and its top 20
                // points below the top of the page, directly onto the page's content.
                table.writeSelectedRows(0, 4 + 5, this.getTemplate().getMarginLeft(),
                        (document.getPageSize().getHeight() - 20), writer.getDirectContent());
            } else {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(3);
                cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", f8));
                table.addCell(cell);

                // Later pages repeat only the page-number row: text over three columns, with the
                // total-page image in the fourth.
                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setRight(0);
                table.addCell(cell);
                // Places this smaller header 7 points below the top edge, higher than the page-one
                // header, since it holds only a single row.
                table.writeSelectedRows(0, 5, this.getTemplate().getMarginLeft(),
                        (document.getPageSize().getHeight() - 7), writer.getDirectContent());
            }
            // Resets the document margins to 36 left, 36 right, 20 top and 10 bottom. iText
            // applies new margins from the next page onward.
            document.setMargins(36, 36, 20, 10);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
