/*
 * Builds a PDF sales shipment document from a DataSet whose head row carries order-level fields
 * and whose rows are item lines. outputBody repeats the item table once per copy given by
 * ReportNum_, and appends a summary block with totals and receiver details after each table.
 * Between copies it also adds a signature footer and starts a new page. onEndPage draws a header
 * at an absolute position near the top of every page, which is why the constructor reserves a
 * large top margin. All methods read the same head row through getTemplate().dataSet(), which
 * outputBody sets at the start of each copy.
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
import com.itextpdf.text.DocumentException;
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

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * 出货单
 */
public class TranBCSalesReport extends AbstractTranReport {

    /**
     * The 133 top margin keeps body content below the header block that onEndPage writes from 20
     * units under the page top; shrinking it lets the item table run into that header.
     */
    public TranBCSalesReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单");
        getTemplate().setMarginTop(133f);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * Ten columns are added here, and the summary rows in outputTableSum span 10, or 4 + 6, cells
     * to match that count, so adding or removing a column means changing those colspans too.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 11));
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", "库别\n储位", 5).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("StContName_", "仓管员", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * ReportNum_ from the head gives the number of copies. For ReportNum_ = 3, the body and
     * summary are added three times, and the signature footer plus a new page follow copies 1 and
     * 2 only. With ReportNum_ 0 or less the loop does not run and nothing is added.
     */
    @Override
    public void outputBody(Document pdf, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // Setting the data set on every pass keeps outputTableSum and onEndPage reading this
            // dataSet through the template.
            getTemplate().setDataSet(dataSet);
            // 内容
            PdfPTable tableBody = this.createBodyTable(getTemplate().getColumns(), dataSet);
            // 输出合计行
            outputTableSum(tableBody);
            pdf.add(tableBody);

            // 判断是否新建PDF页面；最后一页的时候不输出页脚接下来也不新建页面
            if (i != (dataSet.head().getInt("ReportNum_") - 1)) {
                // 输出页脚
                PdfPTable tableSum = this.outputReportFoot(dataSet);
                if (tableSum != null) {
                    pdf.add(tableSum);
                }
                // 换页
                pdf.newPage();
            }
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals Num_ and OriAmount_ over all item rows of the template's data set;
        // run() must come before getDouble reads the sums.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "OriAmount_"});
        sr.run();

        DataRow head = getTemplate().dataSet().head();
        // 合计
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Quantity keeps up to four decimals and amount up to two, with trailing zeros dropped: a
        // total quantity of 12.50 prints "12.5" and an amount of 1234.567 prints "1234.57".
        cell1.setPhrase(new Paragraph(String.format("总数量：%s   总金额：%s",
                Utils.formatFloat("0.####", sr.getDouble("Num_")), Utils.formatFloat("0.##", sr.getDouble("OriAmount_"))),
                getFont10()));
        // A span of 10 fills the full width of the ten-column body. The following pairs of 4 + 6
        // cells each complete one more row, so the block adds three rows.
        cell1.setColspan(10);
        tableBody.addCell(cell1);

        // 收货人：
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setColspan(4);
        // Contact_, TelMobi_ and FreightWay_ come from the head row, not from the item lines.
        cell2.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("Contact_")), getFont10()));
        tableBody.addCell(cell2);

        // 电话：
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3.setColspan(6);
        cell3.setPhrase(new Paragraph(String.format("电话：%s", head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell3);

        // 物流方式：
        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setColspan(4);
        cell4.setPhrase(new Paragraph(String.format("物流方式：%s", head.getString("FreightWay_")), getFont10()));
        tableBody.addCell(cell4);

        // 运费：
        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell5.setColspan(6);
        // The freight cell carries only a label, leaving space to fill in by hand.
        cell5.setPhrase(new Paragraph("运费：", getFont10()));
        tableBody.addCell(cell5);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Six signature cells with a span of 2 each fill the 12 columns exactly, giving one row;
        // keep the spans summing to 12 if cells are added or removed.
        PdfPTable table = new PdfPTable(12);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // setKeepTogether makes iText move the whole footer to the next page instead of splitting
        // it.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        // 财务：
        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setColspan(2);
        cell5.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell5);

        // 值班警卫：
        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell6.setColspan(2);
        cell6.setPhrase(new Paragraph("值班警卫：", getFont10()));
        table.addCell(cell6);

        // 仓库：
        PdfPCell cell7 = new PdfPCell();
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setColspan(2);
        cell7.setPhrase(new Paragraph("仓库：", getFont10()));
        table.addCell(cell7);

        // 核准
        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setColspan(2);
        cell8.setPhrase(new Paragraph("核准：", getFont10()));
        table.addCell(cell8);

        // 业务：
        PdfPCell cell9 = new PdfPCell();
        cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell9.setColspan(2);
        // Only the salesperson (CusSalesName_) and the preparer (AppUser_) are filled from the
        // head; the other four labels stay blank for handwriting.
        cell9.setPhrase(new Paragraph(String.format("业务：%s", head.getString("CusSalesName_")), getFont10()));
        table.addCell(cell9);

        // 制表：
        PdfPCell cell10 = new PdfPCell();
        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell10.setColspan(2);
        cell10.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell10);

        return table;
    }

    /**
     * Called by iText as each page ends. It builds the header table and writes it with
     * writeSelectedRows at fixed coordinates, so it repeats on every page regardless of the body
     * flow. Any exception, such as one from a short TBNo_, is wrapped in the unchecked
     * ExceptionConverter because this callback cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font ftChn10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font ftChn8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ftChn818 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ftChn18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4); //设置表格列组
            table.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows draws outside the normal document flow, so it needs a fixed total
            // width: the page width minus the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight()); //设置表格宽度为固定值
            // The relative widths 19:15:13:2 sum to 49, so the narrow last column holds only the
            // total-page image beside the page number.
            table.setWidths(new int[]{19, 15, 13, 2}); // 设置每列占有正文宽度的比例
            // 系统标识
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setPhrase(new Paragraph("BC63-A4  示例软件  0000-00000000", ftChn818));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            // 标题
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setColspan(2);
            // Full-width spaces in front of the file name push the title to the right inside its
            // centered two-column cell.
            cell4.setPhrase(new Paragraph("　　　　　　　" + getTemplate().getFileName(), ftChn18));
            table.addCell(cell4);

            // 当前页码
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(1);
            // writer.getPageNumber gives the current page, but the total is not known yet, so the
            // next cell shows the getTotalPage image instead of a number.
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", ftChn8));
            table.addCell(cell2);

            Image.getInstance(getTotalPage());
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage())); // 总页数
            cell3.setVerticalAlignment(Element.ALIGN_TOP);
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setColspan(1);
            table.addCell(cell3);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);//占两列
            cell5.setPaddingBottom(2);
            cell5.setRowspan(1);//占一行
            // TBNo_ must have at least two characters, or substring throws and the whole header
            // fails. The printed number inserts "25" after the first two characters, so "AB1234"
            // becomes "AB251234", while the barcode below still encodes the unmodified TBNo_.
            String tbNo = String.format("%s25%s", head.getString("TBNo_").substring(0, 2),
                    head.getString("TBNo_").substring(2));
            String lastText = String
                    .format("ERP客户：%s                         出货单号：%s", head.getString("ERPCode_"), tbNo);
            cell5.setPhrase(new Paragraph(lastText, ftChn10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell6.setColspan(2);
            cell6.setRowspan(3); //占三行
            // Negative top padding lifts the barcode image upward inside its cell.
            cell6.setPaddingTop(-4F);

            // 条形码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(image128);
            table.addCell(cell6);

            // 客户代码
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(PdfPCell.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setColspan(4);
            cell7.setPadding(1);
            cell7.setPaddingBottom(2);
            cell7.setPhrase(new Paragraph(
                    String.format("客户代码：%s　　%s", head.getString("CusCode_"), head.getString("CusName_")), ftChn10));
            table.addCell(cell7);

            // 送货地址
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(PdfPCell.UNDEFINED);
            cell8.setColspan(4);
            cell8.setPadding(1);
            cell8.setPaddingBottom(2);
            cell8.setPhrase(new Paragraph(String.format("送货地址：%s", head.getString("Address_")), ftChn10));
            table.addCell(cell8);

            // 出货时间
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPaddingBottom(2);
            // These lines are printed blank forms with underscores for manual entry. Of the cells
            // that follow, only the customer code and name, the address and AppDate_ come from the
            // head.
            cell9.setPhrase(new Paragraph(
                    "出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出",
                    ftChn10));
            table.addCell(cell9);

            // 配货情况
            PdfPCell cell10 = new PdfPCell();
            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell10.setBorder(PdfPCell.UNDEFINED);
            cell10.setColspan(4);
            cell10.setPadding(1);
            cell10.setPaddingBottom(2);
            cell10.setPhrase(new Paragraph("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张；件数：______",
                    ftChn10));
            table.addCell(cell10);

            // 推荐商品与制表时间
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(4);
            cell11.setPadding(1);
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setPaddingBottom(2);
            cell11.setPhrase(new Paragraph(String
                    .format("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s",
                            head.getString("AppDate_")),
                    ftChn10));
            table.addCell(cell11);

            // 设置绝对位置,打印到多种类型上
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20F, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }


}
