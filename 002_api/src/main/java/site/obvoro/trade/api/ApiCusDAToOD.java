/*
 * Declares three calls mapped under /services/TAppCusDAToOD; all take the caller's IHandle plus a
 * DataRow of input parameters and return their results as a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppCusDAToOD")
public interface ApiCusDAToOD extends IService {
    /**
     * 申请单主档(TranDA)
     */
    public DataSet searchCusDA(IHandle handle, DataRow dataIn);

    /**
     * 导出申请单
     */
    public DataSet downloadCusDA(IHandle handle, DataRow dataIn);

    /**
     * 导出退货申请单
     */
    public DataSet downloadCusDA2(IHandle handle, DataRow dataIn);
}
