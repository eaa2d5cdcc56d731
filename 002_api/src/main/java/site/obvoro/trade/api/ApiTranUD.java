/*
 * Declares one call mapped under /services/SvrTranUD; it takes the caller's IHandle and a head
 * DataRow and returns a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/SvrTranUD")
public interface ApiTranUD extends IService {
    /**
     * 下载退货单UD
     */
    public DataSet downloadUD(IHandle handle, DataRow head);
}
