package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;

/**
 * Stand-in for the framework's IService (outside code): marks a service bean whose methods take
 * (IHandle, DataRow|DataSet) and return a DataSet whose state is above 0 on success.
 */
public interface IService {

    /** The entry run when the service is named without a method; a service that has one overrides it. */
    default DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        throw new ServiceException(String.format("服务 %s 没有 execute 方法", getClass().getSimpleName()));
    }
}
