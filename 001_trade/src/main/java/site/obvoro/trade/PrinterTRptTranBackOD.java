/*
 * Supplies print data for the TRptTranBackOD back-order report of one order, taken from
 * TAppTranOD's back-order detail query. The print-count behaviour comes from the
 * UpdateReportPrintTimes base.
 */
package site.obvoro.trade;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.reports.UpdateReportPrintTimes;
import site.obvoro.common.core.IRemotePrinter;
import site.obvoro.trade.services.TAppTranOD;

@Component
public class PrinterTRptTranBackOD extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public String getTable() {
        return "OrdH"; // 一打印数量就往OrdH表写
    }

    @Override
    public String getRptClass() {
        return "TRptTranBackOD";
    }

    @Override
    public String getRptName() {
        return "欠货单";
    }

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");
        TAppTranOD obj = Application.getBean(handle, TAppTranOD.class);
        obj.dataIn().head().setValue("TBNo_", tbNo);
        // This reads the TBNo_ set just above, so that line must come first. The output head
        // becomes the print head, and the output rows are appended as the print lines.
        obj.getDetailData_BackOD();
        dataSet.head().copyValues(obj.dataOut().head());
        dataSet.appendDataSet(obj.dataOut());
        return dataSet;
    }
}
