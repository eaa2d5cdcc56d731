package site.obvoro.common.core.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;

import jxl.write.WriteException;

import site.obvoro.common.core.WorkingException;

/**
 * Exports the result of a search as an .xls file. The search page puts on its export link the id
 * of the service it called (parameter service) and the key under which that call's input was kept
 * (parameter exportKey, buffer SystemBuffer.User.ExportKey); the export calls the same service again
 * with the same input, or the download service and input given here, and sends the rows back as an
 * Excel file. The columns are those of the export template of that id when the program holds one
 * (a Spring bean of type ExcelTemplate), else every field of the result, titled by the field's name.
 */
public class ExportExcelQueue {
    private final IForm form;
    private ServiceSign downloadService;
    private DataSet dataIn;
    /**
     * These values are written over the head of the input after it is loaded, so they win over the
     * same fields kept under the export key.
     */
    private final DataRow headIn = new DataRow();
    private String fileName;

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    public ExportExcelQueue(IForm form, ServiceSign downloadService) {
        this.form = form;
        this.downloadService = downloadService;
    }

    /** The service that reads the rows, instead of the one named on the export link. */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    /** The input of the service, instead of the one kept under the export key. */
    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    /** A value added to the head of the service input. */
    public ExportExcelQueue headIn(String field, Object value) {
        headIn.setValue(field, value);
        return this;
    }

    /** Name of the file (without .xls); the template id when not given. */
    public ExportExcelQueue setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** Exports for the page redirectPage with the template templateId. */
    public IPage export(String redirectPage, String templateId) throws WorkingException {
        return exportDirect(redirectPage, templateId);
    }

    /** Exports for the page redirectPage, opened from the page ownerPage, with the template templateId. */
    public IPage export(String redirectPage, String ownerPage, String templateId) throws WorkingException {
        return exportDirect(redirectPage, templateId);
    }

    /** Reads the rows and sends them as the file of the response. */
    public IPage exportDirect(String redirectPage, String templateId) throws WorkingException {
        // The service runs here, before the page is returned. A failing service therefore raises
        // WorkingException before anything is written to the response.
        DataSet dataOut = download();
        ExcelTemplate template = buildTemplate(templateId, dataOut);
        // The name is chosen in this order: setFileName, then the template's own file name, then
        // the template id.
        String name = Utils.isEmpty(fileName) ? (Utils.isEmpty(template.getFileName()) ? templateId : template.getFileName())
                : fileName;
        template.setFileName(name);
        return new IPage() {
            @Override
            public IForm getForm() {
                return form;
            }

            @Override
            public String execute() throws IOException {
                HttpServletResponse response = form.getResponse();
                response.setContentType("application/vnd.ms-excel");
                // filename* carries the UTF-8 name percent-encoded. URLEncoder turns spaces into
                // +, which would stay a literal plus in the header, so they become %20: "a b.xls"
                // gives "a%20b.xls".
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(name + ".xls", StandardCharsets.UTF_8).replace("+", "%20"));
                // try-with-resources closes the response stream once the file is written.
                try (OutputStream out = response.getOutputStream()) {
                    template.output(out);
                } catch (WriteException e) {
                    // WriteException is wrapped because execute declares only IOException.
                    throw new IOException(e.getMessage(), e);
                }
                // The response is already written, so no view follows.
                return null;
            }
        };
    }

    private DataSet download() throws WorkingException {
        // Input given by setDataIn takes precedence, and the export key is read only when it is
        // null. A missing key, or a key with no data, leaves an empty input.
        DataSet input = dataIn;
        if (input == null) {
            input = new DataSet();
            String exportKey = form.getRequest().getParameter("exportKey");
            if (!Utils.isEmpty(exportKey)) {
                // The buffer is keyed by the user code, so an export key finds only input kept for
                // the same user.
                try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
                    String data = buff.getString("data");
                    if (!Utils.isEmpty(data))
                        input.setJson(data);
                }
            }
        }
        // Head values are applied after the input is loaded, so they overwrite kept fields of the
        // same name.
        for (String field : headIn.items().keySet())
            input.head().setValue(field, headIn.getValue(field));

        ServiceSign service = downloadService;
        // The download service takes precedence over the service parameter. With neither, the
        // export fails.
        if (service == null) {
            String serviceId = form.getRequest().getParameter("service");
            if (Utils.isEmpty(serviceId))
                throw new WorkingException("导出失败：没有指定导出数据的服务");
            service = new ServiceSign(serviceId);
        }
        ServiceSign svr = service.callLocal(form, input);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut();
    }

    private ExcelTemplate buildTemplate(String templateId, DataSet dataOut) {
        Object bean = Application.findBean(templateId);
        ExcelTemplate template;
        // A template bean keeps its own columns. Otherwise there is one column per field, typed by
        // the value in the first record (StringColumn when there are no records).
        if (bean instanceof ExcelTemplate) {
            template = (ExcelTemplate) bean;
        } else {
            template = new ExcelTemplate();
            for (FieldMeta meta : dataOut.fields()) {
                String code = meta.code();
                String title = Utils.isEmpty(meta.name()) ? code : meta.name();
                Object value = dataOut.size() > 0 ? dataOut.records().get(0).getValue(code) : null;
                if (value instanceof Number)
                    template.addColumn(new NumberColumn(code, title, 10));
                else
                    template.addColumn(new StringColumn(code, title, 10));
            }
        }
        // The data set is set on both paths, so a template bean is filled with this call's rows.
        template.setDataSet(dataOut);
        return template;
    }

}
