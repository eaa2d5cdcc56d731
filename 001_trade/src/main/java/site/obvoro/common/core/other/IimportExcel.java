package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

/**
 * A page that imports rows from an Excel file (through ImportExcelPage): the page of the import,
 * then for each file: importBefore, importExecute for each row, importAfter with all rows.
 */
public interface IimportExcel {

    /** The import page: the columns of the file and the upload; the upload comes back to it. */
    IPage importExcel() throws Exception;

    /**
     * Called once for each file, before any of its rows reach importExecute. It is the place to
     * prepare what every row of the file will need.
     */
    void importBefore(IHandle handle) throws Exception;

    /** Saves one row of the file. */
    ImportResult importExecute(IHandle handle, DataRow current);

    /** Called after the rows of a file, with the rows (and their result fields) and the file's record. */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception;

}
