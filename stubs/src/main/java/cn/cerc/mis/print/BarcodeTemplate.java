package cn.cerc.mis.print;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Stand-in for the framework's BarcodeTemplate (outside code): prints one label page per added barcode, the name
 * above an EAN-13 barcode (Code 128 when the code is not 13 digits). Page size in millimetres.
 */
public class BarcodeTemplate extends PrintTemplate {
    private final List<String[]> items = new ArrayList<>();
    private int fontSize = 10;
    private float barHeight = 20;

    public BarcodeTemplate() {
        setFileName("条码打印");
        setPageWidth(50);
        setPageHeight(30);
        setMarginTop(5);
        setMarginBottom(5);
        setMarginLeft(5);
        setMarginRight(5);
    }

    /** Adds a barcode with the name printed above it. */
    public BarcodeTemplate add(String code, String name) {
        items.add(new String[] { code, name });
        return this;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        Font font = new Font(getChineseFont(), fontSize, Font.NORMAL);
        float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
        boolean first = true;
        for (String[] item : items) {
            if (!first)
                document.newPage();
            first = false;
            Paragraph title = new Paragraph(item[1], font);
            title.setAlignment(Element.ALIGN_CENTER);
            document.add(title);

            Barcode barcode;
            if (item[0].matches("\\d{13}")) {
                barcode = new BarcodeEAN();
                barcode.setCodeType(Barcode.EAN13);
            } else {
                barcode = new Barcode128();
            }
            barcode.setCode(item[0]);
            barcode.setBarHeight(barHeight);
            Image image = barcode.createImageWithBarcode(writer.getDirectContent(), null, null);
            if (image.getWidth() > width)
                image.scaleToFit(width, image.getHeight());
            image.setAlignment(Image.ALIGN_CENTER);
            document.add(image);
        }
    }
}
