/*
 * Declares one call mapped under /services/SvrTranUO; it takes the caller's IHandle and a head
 * DataRow and returns a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/SvrTranUO")
public interface ApiTranUO extends IService {
    /**
     * 下载订货退货单
     */
    public DataSet downloadUO(IHandle handle, DataRow head);
}
