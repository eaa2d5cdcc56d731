/*
 * Builds a PDF of material identification labels from one dataset. The head row supplies the date,
 * customer and sales order once, and each detail row reached by fetch becomes a run of labels. The
 * number of labels comes from a possibly fractional package count, and only the last label of a
 * run carries the fractional share of the per-package quantity. Each label is a three-column
 * bordered table. It includes a Code 128 barcode of a freshly generated batch number, followed by
 * a QR code placed at a fixed position that repeats the key fields.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import site.obvoro.common.core.FontConfig;
import site.obvoro.common.core.ImageConfig;

public class TranBCReportBarCode extends PrintTemplate {

    public TranBCReportBarCode() {
        // Page geometry is fixed here before output runs; with zero side margins the table's 90%
        // width is measured against the whole page width.
        setPageWidth(70);
        setPageHeight(110);
        setMarginTop(12);
        setMarginBottom(12);
        setMarginLeft(0);
        setMarginRight(0);
        setFileName("物料标示卡打印");
    }

    @Override
    public void output(Document document, PdfWriter pdfWriter) throws DocumentException, IOException {
        // Every font below derives from this one base font, whose UniGB-UCS2-H encoding lets the
        // Chinese captions render; the font file is not embedded because the last argument is
        // false.
        BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, "UniGB-UCS2-H", false);
        Font f12_blod = new Font(bfChinese, 12, Font.BOLD);
        Font f8 = new Font(bfChinese, 8, Font.NORMAL);
        Font f8_blod = new Font(bfChinese, 8, Font.BOLD);
        Font f9_blod = new Font(bfChinese, 9, Font.BOLD);
        Font f7 = new Font(bfChinese, 7, Font.NORMAL);
        Font f6 = new Font(bfChinese, 6, Font.NORMAL);

        DataSet dataOut = this.dataSet();
        DataRow head = dataOut.head();
        Datetime tbDate = head.getDatetime("TBDate_");
        // The yyyyMMdd string is reused as the production date, the batch cell, part of the batch
        // number and two QR fields.
        String simpleDate = tbDate.format("yyyyMMdd");

        // Slices the yyyyMMdd string by position: characters 4-6 are the month, 6 onward the day,
        // and 0-4 the year on a second line, giving MM月DD日 above YYYY年.
        String strDate = simpleDate.substring(4, 6) + "月" + simpleDate.substring(6) + "日\n"
                + simpleDate.substring(0, 4) + "年";

        // Each fetch moves to the next detail row, and the whole label run below is produced for
        // that row.
        while (dataOut.fetch()) {
            double doubleNum = dataOut.getDouble("PackageNum_");  // 包装数
            BigDecimal num = BigDecimal.valueOf(doubleNum);
            // Worked case: PackageNum_ 2.5 rounds up to 3 labels, rounds down to 2, leaving 0.5
            // for the last label; 3.0 gives 3 labels with a remainder of 0, and 0 gives no labels
            // at all.
            BigDecimal upNum = num.setScale(0, RoundingMode.UP);

            int printVol = upNum.intValue(); // 打印张数
            BigDecimal downNum = num.setScale(0, RoundingMode.DOWN);
            BigDecimal SubNum = num.subtract(downNum);  //最后一张打印的系数
            // BigDecimal.compareTo returns -1, 0 or 1, so this is true only when a fractional part
            // remains.
            boolean printPartNum = SubNum.compareTo(BigDecimal.ZERO) == 1;

            String desc = dataOut.getString("Desc_");
            // For this brand, everything up to and including the first space is dropped; with no
            // space, indexOf gives -1 and substring(0) keeps the whole text.
            if ("奋达".equals(dataOut.getString("Brand_"))) {
                int index = desc.indexOf(" ");
                desc = desc.substring(index + 1);
            }

            // Caps the name at 27 characters so it stays within the fixed-height name row.
            if (desc.length() > 27) {
                desc = desc.substring(0, 27);
            }
            String left13 = "";

            // 指定客户以料号作为生产商编码，其余使用销售单号
            if ("C00014".equals(head.getString("CusCode_"))) {
                left13 = dataOut.getString("PartCode_");
            } else {
                left13 = head.getString("ERPSalesCode_");
            }

            // One table and one QR code are produced per label; the last pass is the one that may
            // get the partial quantity.
            for (int i = 0; i < printVol; i++) {
                PdfPTable table = new PdfPTable(3);
                table.setWidthPercentage(90);
                table.getDefaultCell().setMinimumHeight(8f);
                // The relative widths 17:38:20 out of 75 give the caption column about 23% of the
                // table, the value column about half, and the right-hand column the rest.
                table.setWidths(new int[]{17, 38, 20});
                // The random suffix is regenerated on every pass, so each label gets its own batch
                // number, shared by its barcode and its QR code.
                String batchNo = head.getString("ERPSalesCode_") + simpleDate + Utils.getNumRandom(5); //打印批次号
                BigDecimal qty = dataOut.getBigDecimal("Rate1_");  // 包装数量
                // Only the last label of a fractional run is reduced: with Rate1_ 100 and a
                // remainder of 0.5, it shows 50.
                if (i == printVol - 1 && printPartNum) {
                    qty = SubNum.multiply(qty);
                }

                // intValue drops any fraction: 33 × 0.5 = 16.5 prints as 16, and the same integer
                // goes into the QR code.
                int qtyDecimal = qty.intValue();

                PdfPCell cell;
                //1
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("物料标示卡", f12_blod));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                // The title spans all three columns, so it fills the first row on its own.
                cell.setColspan(3);
                table.addCell(cell);
                //2
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("生产商编码", f7));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(17f);
                cell.setColspan(1);
                table.addCell(cell);

                //3
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(left13, f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);
                //4
                cell = new PdfPCell();
                // This empty cell occupies the right column beside the maker-code, production-date
                // and batch rows.
                cell.setRowspan(3);  //设置它占3行
                cell.setPaddingTop(1.0f);
                cell.setPaddingLeft(1.0f);
                cell.setPaddingRight(1.0f);
                table.addCell(cell);
                //5
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("生产日期", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(17f);
                cell.setColspan(1);
                table.addCell(cell);


                //6
                cell = new PdfPCell();
                // The production date row and the batch row (below) both show the same yyyyMMdd
                // string.
                cell.setPhrase(new Paragraph(simpleDate, f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //7
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("生产批次", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(17f);
                cell.setColspan(1);
                table.addCell(cell);

                //8
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(simpleDate, f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //9
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("供应商", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(19f);
                cell.setColspan(1);
                table.addCell(cell);
                //10
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("示例材料企业", f6));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //11
                cell = new PdfPCell();
                // The two-line date fills the right column across the supplier and customer rows.
                cell.setPhrase(new Paragraph(strDate, f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                cell.setRowspan(2);
                table.addCell(cell);


                //12
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("客户", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(19f);
                cell.setColspan(1);
                table.addCell(cell);

                //13
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(head.getString("CusFullName_"), f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //14
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("采购单号", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(19f);
                cell.setColspan(1);
                table.addCell(cell);

                //15
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(dataOut.getString("ManageNoB"), f8_blod));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //16
                cell = new PdfPCell();
                // RoHS fills the right column across the purchase-order and part-code rows.
                cell.setPhrase(new Paragraph("RoHS", f12_blod));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                cell.setRowspan(2);
                table.addCell(cell);
                //17
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("物料编码", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(19f);
                cell.setColspan(1);
                table.addCell(cell);

                //18
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(dataOut.getString("PartCode_"), f8_blod));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //19
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("物料名称", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(30f);
                cell.setColspan(1);
                table.addCell(cell);

                //20
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(desc, f9_blod));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //21
                cell = new PdfPCell();
                cell.setColspan(1);
                // PdfPTable places cells strictly in sequence, so this filler is needed to
                // complete the name row; without it, every later cell would shift one column.
                cell.setPhrase(new Paragraph("", f8)); //占位
                table.addCell(cell);

                //22
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("规格型号", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(18f);
                cell.setColspan(1);
                table.addCell(cell);

                //23
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(dataOut.getString("Spec_"), f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                // The logo is scaled here, but PdfPCell(image, true) then fits it into the cell,
                // so the cell's width and fixed height of 36 decide the final size.
                Image image = Image.getInstance(ImageConfig.Report_214009_Logo());
                image.scaleAbsolute(37, 37);
                image.setAlignment(Image.ALIGN_CENTER);
                cell = new PdfPCell(image, true);
                // The logo fills the right column across the spec and quantity rows, so those two
                // rows get only two cells each.
                cell.setRowspan(2);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(36f);
                cell.setPaddingTop(1.0f);
                cell.setPaddingBottom(1.0f);

                table.addCell(cell);


                //25
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("数量/单位", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(18f);
                cell.setColspan(1);
                table.addCell(cell);

                //26
                cell = new PdfPCell();
                // Prints the truncated integer quantity followed by the unit, such as 50 pcs.
                cell.setPhrase(new Paragraph(String.format("%s %s", qtyDecimal, dataOut.getString("Unit_")), f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                table.addCell(cell);

                //27
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("PKG ID", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(28f);
                cell.setColspan(1);
                table.addCell(cell);

                //28
                cell = new PdfPCell();
                // The barcode spans the two value columns, completing the PKG ID row.
                cell.setColspan(2);
                cell.setRowspan(1);
                PdfContentByte cb = pdfWriter.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(batchNo);
                code128.setBarHeight(12);
                // Null bar and text colours leave iText's defaults in place; the image is built
                // against the writer's under-content layer.
                Image image1 = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(image1);
                table.addCell(cell);

                //29
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("有效期", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setFixedHeight(18f);
                cell.setColspan(1);
                table.addCell(cell);

                //30
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph("一年", f8));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                // Spans two columns because no right-hand cell covers this row.
                cell.setColspan(2);
                table.addCell(cell);

                //31
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(" ", f8));
                cell.setBorder(PdfPCell.UNDEFINED);
                // The two full-width rows of a single space add blank height below the table body.
                cell.setColspan(3);
                table.addCell(cell);

                //32
                cell = new PdfPCell();
                cell.setPhrase(new Paragraph(" ", f8));
                cell.setBorder(PdfPCell.UNDEFINED);
                cell.setColspan(3);
                table.addCell(cell);

                // The table goes into the normal document flow, while the QR code below is
                // positioned absolutely instead.
                document.add(table);

                // 打印二维码
                String rule = "P%s|Q%s|M%s|D%s|L%s|K%s|S%s";
                // Each field is tagged by a leading letter, for example
                // P<part>|Q50|M<order>|D<date>|L<date>|K<PO>|S<batch>; D and L both carry the same
                // date.
                String qrCodeContent = String.format(rule, dataOut.getString("PartCode_"), qtyDecimal, head.getString("ERPSalesCode_"),
                        simpleDate, simpleDate, dataOut.getString("ManageNoB"), batchNo);

                // The requested size is 50 by 50 and null means no encoding hints; the image is
                // rescaled later.
                BarcodeQRCode qrCode = new BarcodeQRCode(qrCodeContent, 50, 50, null);
                Image codeImage = qrCode.getImage();
                codeImage.setBorderColor(BaseColor.RED);
                codeImage.setBackgroundColor(null);
                codeImage.setAlignment(Image.ALIGN_CENTER);

                // Absolute coordinates are measured from the lower-left corner of the page, so
                // every QR code lands on the same spot of whatever page is current, independent of
                // where the table ended.
                codeImage.setAbsolutePosition(135, 227);

                // The BOX border is drawn in the red set above, and the image is then stretched to
                // 60 by 60.
                codeImage.setBorder(Rectangle.BOX);
                codeImage.scaleAbsolute(60, 60);
                // Adding the QR code after the table places it on the page where that label's
                // table was written.
                document.add(codeImage);
            }
        }
    }
}
