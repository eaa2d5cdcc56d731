package cn.cerc.mis.excel.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Stand-in for the framework's ExcelTemplate (outside code): an export layout of columns over a data set,
 * written as a real .xls workbook with jxl (title row, then one row per record).
 */
public class ExcelTemplate {
    private String fileName;
    private final List<Column> columns = new ArrayList<>();
    private DataSet dataSet;

    public String getFileName() {
        return fileName;
    }

    public ExcelTemplate setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public ExcelTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public ExcelTemplate setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** Writes the columns and rows as an .xls workbook to the stream. */
    public void output(OutputStream out) throws IOException, WriteException {
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet(fileName == null ? "Sheet1" : fileName, 0);
        output(sheet);
        workbook.write();
        workbook.close();
    }

    /** Writes the title row and the data rows into the sheet. */
    public void output(WritableSheet sheet) throws WriteException {
        for (int col = 0; col < columns.size(); col++) {
            Column column = columns.get(col);
            sheet.addCell(new Label(col, 0, column.getName()));
            if (column.getWidth() > 0)
                sheet.setColumnView(col, column.getWidth() * 2);
        }
        if (dataSet == null)
            return;
        int row = 1;
        for (DataRow record : dataSet.records()) {
            for (int col = 0; col < columns.size(); col++) {
                Column column = columns.get(col);
                column.setRecord(record);
                Object value = column.getValue();
                if (column instanceof NumberColumn)
                    sheet.addCell(new jxl.write.Number(col, row, (Double) value));
                else
                    sheet.addCell(new Label(col, row, value == null ? "" : value.toString()));
            }
            row++;
        }
    }
}
