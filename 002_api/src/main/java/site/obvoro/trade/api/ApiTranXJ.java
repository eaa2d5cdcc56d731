/*
 * Declares four calls mapped under /services/SvrTranXJ. modifySupXJ takes a DataSet so that it can
 * carry several rows, while the others take a single DataRow.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/SvrTranXJ")
public interface ApiTranXJ extends IService {
    /**
     * 代理商询价单下载
     */
    public DataSet downloadSupXJ(IHandle handle, DataRow context);

    /**
     * Takes a head row like its neighbours and returns a DataSet.
     */
    public DataSet search(IHandle handle, DataRow head);

    /**
     * 修改询价单
     */
    public DataSet modifySupXJ(IHandle handle, DataSet head);

    /**
     * 更新询价单状态
     */
    public DataSet updateSupXJ_status(IHandle handle, DataRow context);
}
