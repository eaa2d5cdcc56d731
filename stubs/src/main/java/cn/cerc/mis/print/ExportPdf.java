package cn.cerc.mis.print;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.IHandle;

/**
 * Stand-in for the framework's ExportPdf (outside code): writes a print layout, or a plain message, as a PDF
 * into the HTTP response. Layouts are found by id: "BarcodeEAN" and "TFrmCashDuty" are the framework's own;
 * any other id is looked up in the classpath file print-templates.properties (id=class name of a PrintTemplate).
 */
public class ExportPdf {
    public static final String TEMPLATES_FILE = "print-templates.properties";
    private final IHandle handle;
    private final HttpServletResponse response;
    private PrintTemplate template;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.handle = handle;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.template = createTemplate(templateId);
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    private static PrintTemplate createTemplate(String templateId) {
        if ("BarcodeEAN".equals(templateId))
            return new BarcodeTemplate();
        if ("TFrmCashDuty".equals(templateId))
            return new InvoiceTemplate();
        Properties props = new Properties();
        try (InputStream in = ExportPdf.class.getClassLoader().getResourceAsStream(TEMPLATES_FILE)) {
            if (in != null)
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        String className = props.getProperty(templateId);
        if (className == null)
            throw new RuntimeException(String.format("打印模版 %s 不存在", templateId));
        try {
            return (PrintTemplate) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(String.format("打印模版 %s 无法创建：%s", templateId, e.getMessage()), e);
        }
    }

    private OutputStream open(String fileName) throws IOException {
        response.setContentType("application/pdf");
        response.setCharacterEncoding("UTF-8");
        String name = URLEncoder.encode(fileName == null || fileName.isEmpty() ? "report" : fileName, "UTF-8")
                .replace("+", "%20");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + name + ".pdf");
        return response.getOutputStream();
    }

    /** Writes the layout, with the data set given to it, into the response. */
    public void export() throws IOException, DocumentException {
        if (template == null)
            throw new RuntimeException("未指定打印模版");
        OutputStream out = open(template.getFileName());
        template.write(out);
        out.flush();
    }

    /** Writes a PDF page that holds only the message, e.g. the error of the service that should have given data. */
    public void export(String message) throws IOException, DocumentException {
        OutputStream out = open("message");
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(message == null ? "" : message, new Font(PrintTemplate.getChineseFont(), 12)));
        document.close();
        out.flush();
    }
}
