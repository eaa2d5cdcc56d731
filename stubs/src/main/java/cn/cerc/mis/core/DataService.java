package cn.cerc.mis.core;

/**
 * Stand-in for the framework's DataService (outside code): a service bean whose methods take
 * (IHandle, DataRow|DataSet) and return the answer as a DataSet.
 */
public abstract class DataService implements IService {
}
