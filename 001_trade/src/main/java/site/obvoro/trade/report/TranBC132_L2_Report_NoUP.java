/*
 * Builds a PDF delivery note from the template's data set. The constructor fixes the file name,
 * page size and margins, initColumns defines nine detail columns, outputTableSum appends one
 * totals row under them, and outputReportFoot returns a single signature row. The header is not
 * part of the flowing content: onEndPage draws it on every page at an absolute position, inside
 * the band left free by the top margin. Header, totals and footer all read the same data set,
 * taking header fields from its head row and totals from its detail rows.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

public class TranBC132_L2_Report_NoUP extends AbstractTranReport {

    public TranBC132_L2_Report_NoUP(HttpServletResponse response) {
        super(response);
        // The file name is also the printed title, because onEndPage reads it back through
        // getFileName.
        getTemplate().setFileName("送货单");
//        最大页宽
        getTemplate().setPageWidth(216);
//        页高
        getTemplate().setPageHeight(139);
//        表头高度
        getTemplate().setMarginTop(110f);
        // The top margin reserves the band that onEndPage paints the header into, so shrinking it
        // lets detail rows run under the header. The left and right margins also set the header's
        // width and left edge, so changing them moves the header together with the body.
        getTemplate().setMarginLeft(20f);
        getTemplate().setMarginRight(20f);
        getTemplate().setMarginBottom(10f);
    }


    @Override
    public void initColumns(PrintTemplate template) {
        // Column order fixes cell positions in outputTableSum, which fills the totals row by
        // position, so the totals row must also add up to these nine columns.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("ManageNo", "订单号", 9));
        template.addColumn(new StringColumn("Desc_", "品名", 14));
        template.addColumn(new NumberColumn("ODNum", "订单数", 5));
        template.addColumn(new NumberColumn("Num_", "送货数", 5));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("PackageNum_", "箱数", 4));
        template.addColumn(new NumberColumn("Volume_", "体积", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole totals row. Each addCell takes the cell's
        // settings at that moment, so later changes to text, alignment or span only affect cells
        // added after them.
        PdfPCell sumCell = createDataCell();
        // Sums the four numeric fields over the detail rows, and reads them only after run. The
        // format patterns allow up to four decimals for order quantity, delivered quantity and
        // volume, and two for box count.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("ODNum", "Num_", "PackageNum_", "Volume_");
        sum.run();
//        送货数
        String num = Utils.formatFloat("#.####", sum.getDouble("Num_"));
//        订单数
        String odNum = Utils.formatFloat("#.####", sum.getDouble("ODNum"));
//        箱数
        String packageNum = Utils.formatFloat("#.##", sum.getDouble("PackageNum_"));
//         体积
        String volume = Utils.formatFloat("#.####", sum.getDouble("Volume_"));
        // The label spans three cells, covering the sequence, order number and description
        // columns, so the next cell lands under the order quantity column.
        sumCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        sumCell.setPhrase(new Paragraph("汇总：", getFont10()));
        sumCell.setColspan(3);
        tableBody.addCell(sumCell);

        sumCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        sumCell.setPhrase(new Paragraph(odNum, getFont10()));
        sumCell.setColspan(1);
        tableBody.addCell(sumCell);
        sumCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        sumCell.setPhrase(new Paragraph(num, getFont10()));
        sumCell.setColspan(1);
        tableBody.addCell(sumCell);
        // Blank under the unit column, which has no total.
        sumCell.setPhrase(new Paragraph("", getFont10()));
        sumCell.setColspan(1);
        tableBody.addCell(sumCell);
        sumCell.setPhrase(new Paragraph(packageNum, getFont10()));
        sumCell.setColspan(1);
        tableBody.addCell(sumCell);
        sumCell.setPhrase(new Paragraph(volume, getFont10()));
        sumCell.setColspan(1);
        tableBody.addCell(sumCell);
        // A blank under the remarks column completes the nine-cell row. With one cell fewer, the
        // row would be left incomplete.
        sumCell.setPhrase(new Paragraph("", getFont10()));
        sumCell.setColspan(1);
        tableBody.addCell(sumCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns hold the review, driver, sales and preparer entries in one row.
        // Keep-together asks iText not to split this table across pages.
        PdfPTable table = new PdfPTable(4);
//        自定填充
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell footCell = new PdfPCell();
        footCell.setHorizontalAlignment(Element.ALIGN_TOP);
        footCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        footCell.setBorder(PdfPCell.UNDEFINED);
        footCell.setPaddingBottom(2);
        footCell.setColspan(1);
        // When Status_ is 1, a fixed reviewer name follows the review label; any other value
        // prints only the label.
        if (head.getInt("Status_") == 1) {
            footCell.setPhrase(new Paragraph("审核：张经理", this.getFont10()));
        } else {
            footCell.setPhrase(new Paragraph("审核：", this.getFont10()));
        }

        table.addCell(footCell);
        // This is set after the first cell is added, so the review cell keeps no left padding
        // while the driver, sales and preparer cells all get 27 points.
        footCell.setPaddingLeft(27f);
        footCell.setPhrase(new Paragraph(new Paragraph("司机：", this.getFont10())));
        table.addCell(footCell);
        footCell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(footCell);

        // The preparer name is a fixed literal, not a data-set field.
        footCell.setPhrase(new Paragraph(String.format("制单：%s", "李四"), this.getFont10()));
        table.addCell(footCell);
        return table;
    }


    /**
     * Runs at the end of each page and draws the header straight onto that page's direct content,
     * so it repeats on every page however the detail table breaks. Rows are: report code; logo
     * spanning two rows beside the company name and page count; title with barcode; customer, date
     * and management number; then booking, container and seal labels with no values.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font infoFont, pageFont, titlefont, codeFont;
            infoFont = new Font(this.getChineseFont(), 10, Font.NORMAL);
            pageFont = new Font(this.getChineseFont(), 8, Font.NORMAL);
            codeFont = new Font(this.getChineseFont(), 8, Font.NORMAL);
            titlefont = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            //        表头打印列：4
            PdfPTable table = new PdfPTable(4);
            //        表头单元格高度
            table.getDefaultCell().setMinimumHeight(5f);
            // Width is the page width less both template margins, matching the body. The
            // 15:19:13:2 ratios leave the last narrow column for the total page count.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            //        表头单元格宽度比例
            table.setWidths(new int[]{15, 19, 13, 2});
            PdfPCell codeCell = new PdfPCell();
            codeCell.setPaddingTop(0f);
            codeCell.setBorder(PdfPCell.UNDEFINED);
            // The right-aligned, full-width first row holds the report code, the product system
            // name from configuration and a fixed code string.
            codeCell.setPhrase(new Paragraph("BC132-L2  "+MyConfig.product().pdfSysName()+ " 0000-00000000", codeFont));
            codeCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            codeCell.setColspan(4);
            table.addCell(codeCell);
//            logo
            Image logo = Image.getInstance(ImageConfig.Report_204017_Logo());
            // Scaled to 80 by 80 and spanning two rows, the logo sits beside both the company row
            // and the title row. The negative top padding pulls it up toward the code line.
            logo.scaleAbsolute(80, 80);
            PdfPCell logoCell = new PdfPCell(logo);
            logoCell.setBorder(PdfPCell.UNDEFINED);
            logoCell.setColspan(1);
            logoCell.setRowspan(2);
            logoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logoCell.setPaddingTop(-20);
            table.addCell(logoCell);
//            公司
            PdfPCell corpCell = new PdfPCell();
            corpCell.setBorder(PdfPCell.UNDEFINED);
            corpCell.setVerticalAlignment(Element.ALIGN_CENTER);
            corpCell.setColspan(1);
            corpCell.setPhrase(new Paragraph(head.getString("CorpName_"), titlefont));
            table.addCell(corpCell);
            PdfPCell pageCell = new PdfPCell();
            pageCell.setBorder(PdfPCell.UNDEFINED);
            pageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Current page number from the writer; the next cell supplies the total count.
            pageCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", pageFont));
            table.addCell(pageCell);
            // The total comes from getTotalPage(), wrapped as an image rather than written as
            // text.
            PdfPCell totalPage = new PdfPCell(Image.getInstance(getTotalPage()));
            totalPage.setBorder(PdfPCell.UNDEFINED);
            totalPage.setRight(0f);
            table.addCell(totalPage);
//            标题
            PdfPCell titleCell = new PdfPCell();
            titleCell.setBorder(PdfPCell.UNDEFINED);
            titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            titleCell.setVerticalAlignment(Element.ALIGN_CENTER);
            titleCell.setColspan(1);
            // Right padding of 55 shifts the centred title left within its column.
            titleCell.setPaddingRight(55);
            titleCell.setPhrase(new Paragraph(getTemplate().getFileName(), titlefont));
            table.addCell(titleCell);

//            条码
            PdfPCell barcodeCell = new PdfPCell();
            barcodeCell.setBorder(PdfPCell.UNDEFINED);
            barcodeCell.setColspan(2);
            // The under-content layer is only passed in to build the barcode image here.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128Barcode = new Barcode128();
            // Code 128 encodes the head row's TBNo_. With null colours, createImageWithBarcode
            // draws the bars and the readable text in the default colour, and the barcode cell
            // spans the last two columns.
            code128Barcode.setCode(head.getString("TBNo_"));
            code128Barcode.setBarHeight(12f);
            Image image = code128Barcode.createImageWithBarcode(cb, null, null);
            barcodeCell.setImage(image);
            table.addCell(barcodeCell);

//            客户
            PdfPCell cusCell = new PdfPCell();
            cusCell.setBorder(PdfPCell.UNDEFINED);
            cusCell.setPadding(1f);
            cusCell.setColspan(1);
            cusCell.setPhrase(new Paragraph(String.format("客户：%s　", head.getString("CusName_")), infoFont));
            table.addCell(cusCell);
//            日期
            PdfPCell field_date1;
            field_date1 = new PdfPCell();
            field_date1.setBorder(PdfPCell.UNDEFINED);
            field_date1.setColspan(1);
            field_date1.setPhrase(new Paragraph(String.format("送货日期：%s　", head.getFastDate("TBDate_")), infoFont));
            table.addCell(field_date1);

//            管理编号
            PdfPCell manage = new PdfPCell();
            manage.setBorder(PdfPCell.UNDEFINED);
            manage.setColspan(2);
            String ManageNo = head.getString("ManageNo_");
            // When the management number holds a tilde, only the text after the first tilde is
            // shown, so "A~B" prints "B"; "A~" prints an empty value because split keeps the
            // trailing empty part.
            if (ManageNo.contains("~")) {
                ManageNo = ManageNo.split("~", -1)[1];
            }
            manage.setPhrase(new Paragraph(String.format("管理编号：%s", ManageNo), infoFont));
            table.addCell(manage);
//            订仓号、货柜号、封条号
            PdfPCell huangkuang = new PdfPCell();
            // The same cell prints three labels with no values after them.
            huangkuang.setColspan(1);
            huangkuang.setPadding(1f);
            huangkuang.setPaddingTop(1f);
            huangkuang.setBorder(PdfPCell.UNDEFINED);
            huangkuang.setPhrase(new Paragraph("订仓号：", infoFont));
            table.addCell(huangkuang);
            huangkuang.setPhrase(new Paragraph("货柜号：", infoFont));
            table.addCell(huangkuang);

            huangkuang.setColspan(2);
            huangkuang.setPhrase(new Paragraph("封条号：", infoFont));
            // Spanning two columns fills this fifth and last row. The table is then written at the
            // left margin, with its top 10 points below the page's top edge.
            table.addCell(huangkuang);


//            写入
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // Any failure, such as loading the logo image, is rethrown as iText's unchecked
            // ExceptionConverter, because onEndPage cannot throw checked exceptions.
            throw new ExceptionConverter(e);
        }
    }

}
