package cn.cerc.db.core;

/** Stand-in for the framework's ServiceState (outside code): the state codes of a service answer (DataSet.state()). */
public class ServiceState {
    public static final int ERROR = 0;
    public static final int OK = 1;
}
