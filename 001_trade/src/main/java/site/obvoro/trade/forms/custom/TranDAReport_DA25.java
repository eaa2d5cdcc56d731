/*
 * Builds a purchase-order PDF on A4-sized pages: the constructor sets the title and page geometry,
 * initColumns declares eight item columns, and outputTableSum appends one totals row under them.
 * outputReportFoot returns a table of terms and signature slots, and onEndPage writes a header at
 * a fixed position on each page. The totals and the header both read the template's data set: the
 * totals read its detail rows, and the header reads its head row for company name, supplier, order
 * number and delivery date. The 130 top margin set here is the space that onEndPage's header,
 * written from 20 units below the page top, draws into.
 */
package site.obvoro.trade.forms.custom;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

// 采购订单 PDF 报表 DA25
public class TranDAReport_DA25 extends AbstractTranReport {

    public TranDAReport_DA25(HttpServletResponse response) {
        super(response);

        // The file name doubles as the page title, because onEndPage reads it back through
        // getFileName and prints it in the header.
        getTemplate().setFileName("采　购　订　单");
        getTemplate().setMarginTop(130f);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    // 定义表格每一栏
    public void initColumns(PrintTemplate template) {
        // The eight columns here fix the cell count of each body row; outputTableSum must fill
        // exactly these eight slots (3 + 1 + 1 + 1 + 1 + 1).
        template.addColumn(new StringColumn("It_", "序", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 14).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 8));
        template.addColumn(new NumberColumn("Num_", "数量", 8));
        template.addColumn(new NumberColumn("OriUP_", "单价", 8));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 8));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every slot: the table takes the cell's settings at the
        // moment it is added, so each later change of text, span or alignment affects only the
        // next slot.
        PdfPCell cell = createDataCell();
        // SumRecord totals the quantity and amount fields over every row of the template's data
        // set, and run must finish before getDouble is read below.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("汇总：", getFont10()));
        // The label spans the first three columns (sequence, name, spec), so the remaining cells
        // line up under unit, quantity, price, amount and remark.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        // The span must be reset to 1 here, otherwise this blank unit cell would inherit the
        // label's span of 3 and push the totals out of their columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total sits under the quantity column; the #.## pattern prints up to two
        // decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The unit-price column gets a blank cell, since a total of prices is not computed.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The last blank fills the remark column and completes the eight-column row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        Font f13 = new Font(getChineseFont(), 12, Font.NORMAL);
        Font f13_b = new Font(getChineseFont(), 12, Font.NORMAL);

        // Three equal columns are used, so the form number and each term span all three, and the
        // closing signature line holds one slot per column.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks the PDF writer to move the whole footer to the next page rather than
        // split the terms from the signatures.
        table.setKeepTogether(true);

        // 表单编号
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("Form NO：QP-08-00-01", f13));
        table.addCell(cell);

        // 说明
        PdfPCell cell2 = new PdfPCell();
        cell2.setPadding(5f);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setColspan(3);

        cell2.setPhrase(new Paragraph("一. 订货品质，规格，数量须与买主所指定者相符，如有不符者概由贵公司负责，本公司拒绝验收。", f13));
        table.addCell(cell2);

        // cell2 keeps its padding, border and span between uses; only the phrase changes for each
        // numbered term.
        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph("二. 货品虽经本公司验收，但因品质不良而发生退货或索赔时概由贵公司赔偿。", f13));
        table.addCell(cell2);

        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph("三. 交货日期必须严守，如不能按期交货请于当日通知我公司，否则本公司有权取消一部分或全部订单，如因此而受损失时由贵司负责赔偿。", f13));
        table.addCell(cell2);

        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph("四. 原料来料少数或以假乱真，将扣除订单金额的50%。", f13_b));
        table.addCell(cell2);

        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph("五. 原料测试不符合品质要求，所造成的损失(包括客户及市场退货，投诉，返工，运输及相关的赔偿等)由原料厂承担。",
                f13_b));
        table.addCell(cell2);

        // 签名
        PdfPCell cell3 = new PdfPCell();
        cell3.setBorder(PdfPCell.UNDEFINED);
        // The three signature cells have no colspan set, so they take one column each and fill the
        // final row exactly.
        cell3.setPhrase(new Paragraph("批准人：", f13));
        table.addCell(cell3);

        cell3.setPhrase(new Paragraph("采购：", f13));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph("供应商（盖章）签回：", f13));
        table.addCell(cell3);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure from images, barcodes or
        // widths is wrapped in the runtime ExceptionConverter.
        try {
            // 字体准备区
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f13 = new Font(getChineseFont(), 13, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font f20 = new Font(getChineseFont(), 25, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 表格初始化
            PdfPTable table = new PdfPTable(6); // 6格
            // The header is a six-column grid with relative widths 3:10:10:10:6:3 out of 42, so on
            // a full page width the first column gets 3/42 of it and each middle column 10/42.
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight()); // 设置表格总宽度
            int width[] = {3, 10, 10, 10, 6, 3};
            table.setWidths(width);

            // 各单元格
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(1);
            // The rowspan of 2 stays set for both adds, so the blank cell and the three-column
            // company name together fill columns 0 to 3 of the first two rows.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph("", f20));
            table.addCell(cell2);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph(head.getString("OurCorpName_"), f20));
            table.addCell(cell2);

            // 第一行
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setPhrase(new Paragraph("DA25-A4  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
            cell11.setPaddingTop(10f);
            // A negative left padding lets the right-aligned line run past the cell's left edge
            // instead of wrapping.
            cell11.setPaddingLeft(-20f);
            cell11.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // This cell takes columns 4 and 5 of the first row; the page number and total-page
            // image below then fill those same columns in the second row.
            cell11.setColspan(2);
            table.addCell(cell11);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", f8));
            table.addCell(cell31);

            // The total-page count comes from getTotalPage() as an image, so it can sit beside the
            // current page number in the same row.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setHorizontalAlignment(Element.ALIGN_LEFT); // 设置图片左对齐
            cell41.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell41.setRight(0); // 设置图片右侧偏移
            table.addCell(cell41);

            // 第二行
            PdfPCell cell51 = new PdfPCell();
            cell51.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(1);
            cell51.setPhrase(new Paragraph("", f13));
            table.addCell(cell51);
            cell51.setColspan(3);
            cell51.setPhrase(new Paragraph("示例省示例市示例区示例路1号", f13));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(PdfPCell.UNDEFINED);
            cell61.setColspan(2);
            // Spanning two columns and three rows, this barcode cell takes columns 4 and 5 beside
            // the address, phone and title rows.
            cell61.setRowspan(3);

            // 生成条码图及部份
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the order number from the head row, the same value printed as
            // text in the last header row.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(21f); // 高度
            // The barcode image is built against the content layer under the page, and it is only
            // placed through the cell below.
            Image image = code128.createImageWithBarcode(cb, null, null);

            cell61.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", getPageNumFont()));
            cell61.setImage(image);
            table.addCell(cell61);

            // 第三行
            PdfPCell cell71 = new PdfPCell();
            cell71.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(1);
            cell71.setPhrase(new Paragraph("", f13));
            table.addCell(cell71);
            cell71.setColspan(3);
            cell71.setPhrase(new Paragraph(" TEL：0755-00000001            FAX：0755-00000002", f13));
            table.addCell(cell71);

            // Title row: the blank cell plus the three-column title fill columns 0 to 3, with
            // columns 4 and 5 still held by the barcode's rowspan.
            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setColspan(1);
            cell81.setPhrase(new Paragraph("", f18));
            table.addCell(cell81);
            cell81.setColspan(3);
            cell81.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell81);

            PdfPCell cell111 = new PdfPCell();
            cell111.setPaddingTop(10f);
            cell111.setBorder(PdfPCell.UNDEFINED);
            // Each of the three info cells spans two columns, so supplier, order number and
            // delivery date fill the sixth row's six columns.
            cell111.setColspan(2);
            cell111.setPhrase(new Paragraph(String.format("供应商：%s", head.getString("SupName_")), f10));
            table.addCell(cell111);
            cell111.setColspan(2);
            cell111.setPhrase(new Paragraph(String.format("采购单号：%s", head.getString("TBNo_")), f10));
            table.addCell(cell111);
            cell111.setColspan(2);
            cell111.setPhrase(new Paragraph(String.format("交期：%s", head.getFastDate("ReceiveDate_")), f10));
            table.addCell(cell111);

            // Rows from 0 up to 9 are requested and the grid has six rows, so all are drawn,
            // starting at the left margin with the top 20 units below the page edge.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20f, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
