/*
 * Runs an Excel import in two calls: show() performs the import when the request is a multipart
 * upload and keeps a result table, then execute() renders the help lines, the expected column
 * titles and the upload form, plus that table when it exists. In the import, each uploaded file is
 * read, its rows are remapped to the configured column codes, and each row is handed to the form,
 * which must implement IimportExcel. importBefore runs once per file before its rows, and
 * importAfter once after them, receiving the rows marked with _result_, _message_ and _uid_
 * together with the saved file record.
 */
package site.obvoro.common.core.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.page.ResultMessage;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;

/**
 * The page that imports an Excel (.xls) file into a page that implements IimportExcel. Without an
 * upload it shows the columns the file must have (title row first) and the upload form, which
 * posts back to the same page function; with an upload it reads each file, hands each row (by the
 * column codes) to importExecute, records the file in s_import_file, calls importAfter and shows
 * the result of every row.
 */
public class ImportExcelPage implements IPage {
    private final IForm form;
    private String menuCode;
    private String funcCode;
    /**
     * Column code to title, in insertion order; the order sets the header cells that execute
     * shows, and readRows matches each code against the sheet.
     */
    private final Map<String, String> columns = new LinkedHashMap<>();
    /**
     * Links written at the top of the page by execute, in the order added.
     */
    private final List<UrlRecord> urls = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();

    public ImportExcelPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public ImportExcelPage setMenuCode(String menuCode) {
        this.menuCode = menuCode;
        return this;
    }

    public ImportExcelPage setFuncCode(String funcCode) {
        this.funcCode = funcCode;
        return this;
    }

    /** A link shown above the import (e.g. back to the page the import is for). */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    /** A line of help shown above the columns. */
    public ImportExcelPage addLine(String line) {
        lines.add(line);
        return this;
    }

    /** A column of the file: its field code and the title of the column (a title starting with * must be filled). */
    public ImportExcelPage addColumn(String code, String title) {
        columns.put(code, title);
        return this;
    }

    /** Imports the uploaded files, when there are any, and returns this page. */
    public IPage show() throws Exception {
        // Only a multipart post starts the import; any other request leaves results null, so
        // execute shows just the help and the form.
        if (ServletFileUpload.isMultipartContent(form.getRequest()))
            results = importFiles();
        return this;
    }

    /**
     * Null until an import has run; each entry is one table row of file name, row number, result
     * text and message.
     */
    private List<String[]> results;

    /**
     * The form itself receives the rows, so a form that does not implement IimportExcel fails
     * before any file is read.
     */
    private List<String[]> importFiles() throws Exception {
        if (!(form instanceof IimportExcel))
            throw new RuntimeException(String.format("%s 不支持导入", menuCode));
        IimportExcel owner = (IimportExcel) form;
        List<String[]> items = new ArrayList<>();
        ImportExcel excel = new ImportExcel(form.getRequest(), form.getResponse());
        // One record per uploaded file, each carrying at least its name; readRows reads each one
        // in turn.
        DataSet files = excel.init();
        for (DataRow file : files.records()) {
            DataSet rows = readRows(excel, file);
            // Called after the file's rows are read but before the first of them is imported, once
            // per file.
            owner.importBefore(form);
            int succeed = 0;
            for (DataRow row : rows.records()) {
                ImportResult result;
                try {
                    // A RuntimeException from one row becomes a failed result, so the remaining
                    // rows still import; other exceptions are not caught here and end the import.
                    result = owner.importExecute(form, row);
                } catch (RuntimeException e) {
                    result = ImportResult.fail(e.getMessage());
                }
                // The outcome is written back onto the row so that importAfter can see the result
                // of each row.
                row.setValue("_result_", result.isResult());
                row.setValue("_message_", result.getMessage());
                row.setValue("_uid_", result.getUid());
                if (result.isResult())
                    succeed++;
                // The row number is items.size()+1, counted over all files and including summary
                // lines. For example, a first file of 2 rows shows 1 and 2, its summary takes the
                // third slot, and the first row of the next file shows 4.
                items.add(new String[] { file.getString("name"), String.valueOf(items.size() + 1),
                        result.isResult() ? "成功" : "失败", result.getMessage() });
            }
            // The file record is saved before importAfter so the handler receives the entity
            // together with its UID_.
            ImportFileEntity entity = saveFile(file.getString("name"), rows.size(), succeed);
            ResultMessage message = new ResultMessage();
            // The file counts as complete only when every row succeeded; an empty file gives 0 of
            // 0 and counts as complete.
            message.setResult(succeed == rows.size());
            message.setMessage(String.format("%s：共 %d 笔，成功 %d 笔", file.getString("name"), rows.size(), succeed));
            owner.importAfter(form, rows, entity, message);
            // The summary is built after importAfter, so any change the handler makes to the
            // message's result or text is what gets shown.
            items.add(new String[] { file.getString("name"), "", message.getResult() ? "完成" : "部分失败",
                    message.getMessage() });
        }
        return items;
    }

    /** The rows of the file, with the values under the column codes. */
    private DataSet readRows(ImportExcel excel, DataRow file) throws Exception {
        DataSet source = excel.readFileData(file);
        DataSet rows = new DataSet();
        for (DataRow record : source.records()) {
            rows.append();
            for (Map.Entry<String, String> column : columns.entrySet()) {
                String title = column.getValue();
                // For the title *Name this gives Name, so a sheet whose header leaves out the star
                // still matches.
                String plain = title.startsWith("*") ? title.substring(1) : title;
                Object value = null;
                // Lookup order is the column code, then the title as declared, then the title
                // without its star; the first field present wins.
                if (record.exists(column.getKey()))
                    value = record.getValue(column.getKey());
                else if (record.exists(title))
                    value = record.getValue(title);
                else if (record.exists(plain))
                    value = record.getValue(plain);
                // Missing or null values are left unset rather than written as null.
                if (value != null)
                    rows.setValue(column.getKey(), value);
            }
            rows.post();
        }
        return rows;
    }

    private ImportFileEntity saveFile(String fileName, int total, int succeed) {
        ImportFileEntity entity = new ImportFileEntity();
        entity.setCorpNo_(form.getCorpNo());
        entity.setMenuCode_(menuCode);
        entity.setFileName_(fileName);
        entity.setTotal_(total);
        entity.setSucceed_(succeed);
        entity.setAppUser_(form.getUserCode());
        entity.setAppDate_(new Datetime());
        MysqlQuery query = new MysqlQuery(form);
        // The 1=0 condition opens an empty result that carries only the table's fields, so append
        // adds a new row without reading any existing one.
        query.add("select * from %s where 1=0", ImportFileEntity.TABLE);
        query.open();
        query.append();
        query.setValue("CorpNo_", entity.getCorpNo_());
        query.setValue("MenuCode_", entity.getMenuCode_());
        query.setValue("FileName_", entity.getFileName_());
        query.setValue("Total_", total);
        query.setValue("Succeed_", succeed);
        query.setValue("AppUser_", entity.getAppUser_());
        query.setValue("AppDate_", entity.getAppDate_());
        query.post();
        // Copies UID_ from the posted row into the entity that is handed to importAfter.
        entity.setUID_(query.getInt("UID_"));
        return entity;
    }

    @Override
    public String execute() {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>导入Excel</title></head><body>");
        for (UrlRecord url : urls)
            html.append(String.format("<a href=\"%s\">%s</a> ", escape(url.getUrl()), escape(url.getName())));
        html.append("<h3>导入Excel</h3>");
        for (String line : lines)
            html.append("<p>").append(escape(line)).append("</p>");
        html.append("<p>请上传 Excel 97-2003（.xls）文件，第一行为以下栏位标题（带 * 的栏位必须填写）：</p><table border=\"1\"><tr>");
        for (String title : columns.values())
            html.append("<th>").append(escape(title)).append("</th>");
        html.append("</tr></table>");
        // The form posts to menuCode.funcCode, which must be the page function that calls show();
        // otherwise the upload is never imported.
        html.append(String.format("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s.%s\">",
                escape(menuCode), escape(funcCode)));
        html.append("<input type=\"file\" name=\"file\" accept=\".xls\"> <button type=\"submit\">导入</button></form>");
        if (results != null) {
            html.append("<h3>导入结果</h3><table border=\"1\"><tr><th>文件</th><th>行</th><th>结果</th><th>说明</th></tr>");
            for (String[] item : results) {
                html.append("<tr>");
                for (String text : item)
                    html.append("<td>").append(escape(text)).append("</td>");
                html.append("</tr>");
            }
            html.append("</table>");
        }
        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Escapes &, <, > and the double quote for element text and quoted attributes. & goes first so
     * the entities made afterwards are not escaped again, and null becomes an empty string.
     */
    private static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
