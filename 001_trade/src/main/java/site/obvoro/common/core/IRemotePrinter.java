package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** A report that can be sent to a remote (cloud) printer: its name and the data of one printed record. */
public interface IRemotePrinter {

    /** Class name of the print layout, e.g. TRptTranBackOD. */
    String getRptClass();

    /** Name of the report as the printer queue shows it. */
    String getRptName();

    /** The data to print for the record (a bill header row): head and lines. */
    DataSet getPrintData(IHandle handle, DataRow record);

}
