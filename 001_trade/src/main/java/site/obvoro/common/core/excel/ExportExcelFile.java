package site.obvoro.common.core.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;

import jxl.write.WriteException;

import site.obvoro.common.core.ObvoroOss;

/**
 * An .xls file written into the object store (under export/company/user/), to be downloaded
 * through its address. The columns are those of the export template of the given id when the
 * program holds one (a Spring bean of type ExcelTemplate), else every field of the data set.
 */
public class ExportExcelFile {
    private final IForm form;
    private final String templateId;
    private final ExcelTemplate template;

    public ExportExcelFile(IForm form, String templateId) {
        this.form = form;
        this.templateId = templateId;
        // When the program holds no bean of this id, or the bean is not an ExcelTemplate, an empty
        // template is used and write() builds its columns from the data set.
        Object bean = Application.findBean(templateId);
        this.template = bean instanceof ExcelTemplate ? (ExcelTemplate) bean : new ExcelTemplate();
    }

    public ExcelTemplate getTemplate() {
        return template;
    }

    /** Writes the file into the object store; returns its name there. */
    public String write() throws WriteException, IOException, AccreditException {
        DataSet dataSet = template.dataSet();
        // Columns are derived only when the template has none, so a template bean's own columns
        // are kept. The column type follows the first record: a Number there gives a NumberColumn,
        // and anything else gives a StringColumn, including null when the data set is empty. Every
        // column is 10 wide.
        if (template.getColumns().isEmpty() && dataSet != null) {
            for (FieldMeta meta : dataSet.fields()) {
                String title = Utils.isEmpty(meta.name()) ? meta.code() : meta.name();
                Object value = dataSet.size() > 0 ? dataSet.records().get(0).getValue(meta.code()) : null;
                if (value instanceof Number)
                    template.addColumn(new NumberColumn(meta.code(), title, 10));
                else
                    template.addColumn(new StringColumn(meta.code(), title, 10));
            }
        }
        // The file name falls back to the template id.
        if (Utils.isEmpty(template.getFileName()))
            template.setFileName(templateId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        template.output(out);
        // The GUID folder keeps two exports with the same file name by the same user apart, e.g.
        // export/C001/u01/<guid>/orders.xls.
        String name = String.format("export/%s/%s/%s/%s.xls", form.getCorpNo(), form.getUserCode(), Utils.getGuid(),
                template.getFileName());
        return MongoOSS.upload(name, new ByteArrayInputStream(out.toByteArray()), "application/vnd.ms-excel");
    }

    /** Address of the file kept under the name; the link carries the time until which it is meant to be used. */
    public static String buildUrl(String object, Date expires) {
        // expires is written as milliseconds since the epoch (Date.getTime()).
        return String.format("%s/%s?expires=%d", ObvoroOss.host(), object, expires.getTime());
    }

}
