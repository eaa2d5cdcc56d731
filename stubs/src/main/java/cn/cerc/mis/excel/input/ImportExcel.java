package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Stand-in for the framework's ImportExcel (outside code): reads an uploaded .xls sheet (multipart form, with
 * commons-fileupload and jxl). init() puts the plain form fields into dataSet().head() and one record per uploaded
 * file into dataSet(); readFileData() gives the rows of a file's first sheet, whose first row holds the column
 * titles. The template (setTemplateId) names the columns: in the classpath file import-templates.properties,
 * "id=code:title[:n|d],..." (n number, d date; a title starting with * must have a value). A title the template
 * does not know is taken as the field code itself.
 */
public class ImportExcel {
    public static final String TEMPLATES_FILE = "import-templates.properties";
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DataSet dataSet = new DataSet();
    private final Map<DataRow, FileItem> files = new IdentityHashMap<>();
    private String templateId;
    private final List<String[]> columns = new ArrayList<>();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        columns.clear();
        Properties props = new Properties();
        try (InputStream in = ImportExcel.class.getClassLoader().getResourceAsStream(TEMPLATES_FILE)) {
            if (in != null)
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        String text = props.getProperty(templateId);
        if (Utils.isEmpty(text))
            return;
        for (String item : text.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length >= 2)
                columns.add(new String[] { parts[0].trim(), parts[1].trim(), parts.length > 2 ? parts[2].trim() : "" });
        }
    }

    /** Reads the request: form fields into the head, each uploaded file as a record (name, size, field). */
    public DataSet init() throws FileUploadException, IOException {
        dataSet.clear();
        files.clear();
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
            return dataSet;
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        for (FileItem item : upload.parseRequest(request)) {
            if (item.isFormField()) {
                dataSet.head().setValue(item.getFieldName(), item.getString(StandardCharsets.UTF_8.name()));
            } else if (item.getSize() > 0) {
                dataSet.append();
                dataSet.setValue("name", item.getName());
                dataSet.setValue("size", item.getSize());
                dataSet.setValue("field", item.getFieldName());
                dataSet.post();
                files.put(dataSet.current(), item);
            }
        }
        dataSet.first();
        return dataSet;
    }

    private static String titleOf(String title) {
        return title.startsWith("*") ? title.substring(1) : title;
    }

    /** The rows of the file's first sheet, by the template's field codes. */
    public DataSet readFileData(DataRow record) throws IOException, ColumnValidateException {
        FileItem item = files.get(record);
        if (item == null)
            throw new RuntimeException("没有找到上传的文件");
        Workbook workbook;
        try (InputStream in = item.getInputStream()) {
            workbook = Workbook.getWorkbook(in);
        } catch (BiffException e) {
            throw new RuntimeException("无法读取文件，请上传 Excel 97-2003 格式（.xls）的文件：" + e.getMessage(), e);
        }
        try {
            Sheet sheet = workbook.getSheet(0);
            int count = sheet.getColumns();
            String[][] defs = new String[count][];
            for (int col = 0; col < count; col++) {
                String title = sheet.getCell(col, 0).getContents().trim();
                String[] def = null;
                for (String[] column : columns) {
                    if (titleOf(column[1]).equals(titleOf(title)) || column[0].equals(title))
                        def = column;
                }
                defs[col] = def != null ? def : (title.isEmpty() ? null : new String[] { title, title, "" });
            }
            for (String[] column : columns) {
                if (!column[1].startsWith("*"))
                    continue;
                boolean found = false;
                for (String[] def : defs)
                    found = found || def == column;
                if (!found)
                    throw new ColumnValidateException(String.format("缺少必填栏位 %s", titleOf(column[1])), 0,
                            count);
            }
            DataSet result = new DataSet();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                boolean blank = true;
                for (Cell cell : cells)
                    blank = blank && cell.getContents().trim().isEmpty();
                if (blank)
                    continue;
                result.append();
                for (int col = 0; col < count; col++) {
                    String[] def = defs[col];
                    if (def == null)
                        continue;
                    Cell cell = col < cells.length ? cells[col] : null;
                    String text = cell == null ? "" : cell.getContents().trim();
                    if (text.isEmpty()) {
                        if (def[1].startsWith("*"))
                            throw new ColumnValidateException(String.format("%s 不允许为空", titleOf(def[1])), row, col);
                        result.setValue(def[0], "n".equals(def[2]) ? 0 : "");
                        continue;
                    }
                    if ("n".equals(def[2])) {
                        if (cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA)
                            result.setValue(def[0], ((NumberCell) cell).getValue());
                        else if (Utils.isNumeric(text))
                            result.setValue(def[0], Double.parseDouble(text));
                        else
                            throw new ColumnValidateException(String.format("%s 不是有效的数字：%s", titleOf(def[1]), text),
                                    row, col);
                    } else if (cell.getType() == CellType.DATE || cell.getType() == CellType.DATE_FORMULA) {
                        result.setValue(def[0], dateFormat.format(((DateCell) cell).getDate()));
                    } else if (cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA) {
                        double value = ((NumberCell) cell).getValue();
                        result.setValue(def[0], value == Math.rint(value) && Math.abs(value) < 1e15
                                ? String.valueOf((long) value) : String.valueOf(value));
                    } else {
                        result.setValue(def[0], text);
                    }
                }
                result.post();
            }
            result.first();
            return result;
        } finally {
            workbook.close();
        }
    }

    /** Sends an empty .xls with the template's column titles, for the user to fill in. */
    public void exportTemplate() throws IOException, WriteException {
        String name = templateId == null ? "template" : templateId;
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition",
                "attachment; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + ".xls");
        OutputStream out = response.getOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int col = 0; col < columns.size(); col++) {
            sheet.addCell(new Label(col, 0, columns.get(col)[1]));
            sheet.setColumnView(col, 16);
        }
        workbook.write();
        workbook.close();
        out.flush();
    }

    public DataSet dataSet() {
        return dataSet;
    }
}
