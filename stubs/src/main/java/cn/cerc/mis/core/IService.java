package cn.cerc.mis.core;

/** Stand-in for the framework's IService (outside code): marks a service whose methods take (IHandle, DataRow|DataSet). */
public interface IService {
}
