package cn.cerc.mis.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * Stand-in for the framework's CustomService (outside code): a service bean whose methods take no
 * arguments and return boolean, reading dataIn() and writing dataOut(), set by the caller before.
 */
public abstract class CustomService implements IService, IHandle {
    private ISession session;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();
    private String message = "";
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final SystemTable systemTable = new SystemTable();

    /** Takes the owner's session; with refData also its dataIn and dataOut. */
    public void init(CustomService owner, boolean refData) {
        this.session = owner.getSession();
        if (refData) {
            this.dataIn = owner.dataIn();
            this.dataOut = owner.dataOut();
        }
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    public String message() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Keeps the message and answers false, for `return fail(...)`. */
    public boolean fail(String message) {
        this.message = message;
        return false;
    }
}
