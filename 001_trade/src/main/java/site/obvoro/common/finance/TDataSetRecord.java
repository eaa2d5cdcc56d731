package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * A bill held by a page while it is edited: open reads it through the bill's download service,
 * the page changes dataSet, and append or modify send it back through the bill's own services.
 * Each subclass names the services of its bill.
 */
public abstract class TDataSetRecord implements AutoCloseable {
    private final IHandle owner;
    private String message = "";
    /**
     * open and close replace this object, and the page edits it in place between them.
     */
    public DataSet dataSet = new DataSet();

    public TDataSetRecord(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** Reads the bill (head and lines) into dataSet; when it can't be read, dataSet stays empty and getMessage tells why. */
    public DataSet open(String tbNo) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        DataSet dataOut = LocalService.call(owner, getDownloadService(), dataIn);
        if (dataOut.isOk()) {
            dataSet = dataOut;
            message = "";
        } else {
            // A failed read also drops the bill that was opened before.
            dataSet = new DataSet();
            message = dataOut.message();
        }
        return dataSet;
    }

    /** Saves dataSet as a new bill; on success dataSet holds the saved bill with its number. */
    public boolean append() {
        return save(getAppendService());
    }

    /** Saves the changes of dataSet to the bill. */
    public boolean modify() {
        return save(getModifyService());
    }

    /** Changes the status of the opened bill (1 effective, 0 draft, -1 void) through the bill's status service. */
    public boolean updateStatus(int status) {
        DataSet dataIn = new DataSet();
        // The number comes from the bill held now, so open or a successful append must come first.
        dataIn.head().setValue("TBNo_", dataSet.head().getString("TBNo_"));
        dataIn.head().setValue("Status_", status);
        DataSet dataOut = LocalService.call(owner, getUpdateStatusService(), dataIn);
        message = dataOut.isOk() ? "" : dataOut.message();
        return dataOut.isOk();
    }

    public String getMessage() {
        return message;
    }

    private boolean save(String service) {
        DataSet dataOut = LocalService.call(owner, service, dataSet);
        if (!dataOut.isOk()) {
            message = dataOut.message();
            return false;
        }
        // A reply with neither head nor lines leaves the bill as it was sent.
        message = "";
        // the saved bill goes into the same object, which the caller may still hold
        if (dataOut != dataSet && (dataOut.size() > 0 || dataOut.head().size() > 0)) {
            dataSet.clear();
            dataSet.appendDataSet(dataOut, true).first();
        }
        return true;
    }

    @Override
    public void close() {
        // This makes a new empty set. Anyone still holding the old one keeps its rows.
        dataSet = new DataSet();
    }

}
