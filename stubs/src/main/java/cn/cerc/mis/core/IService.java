package cn.cerc.mis.core;

/**
 * Stand-in for the framework's IService (outside code): marks a service bean whose methods take
 * (IHandle, DataRow|DataSet) and return a DataSet whose state is above 0 on success.
 */
public interface IService {
}
