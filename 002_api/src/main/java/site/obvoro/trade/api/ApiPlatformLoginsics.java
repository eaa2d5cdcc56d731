/*
 * Declares two calls mapped under /services/SvrPlatformLoginsics, each taking the caller's IHandle
 * and a head DataRow and returning a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/SvrPlatformLoginsics")
public interface ApiPlatformLoginsics extends IService {
    /**
     * 保存对接平台的物流费用
     */
    public DataSet saveLoginsics(IHandle handle, DataRow head);

    /**
     * 下载
     */
    public DataSet download(IHandle handle, DataRow head);
}
