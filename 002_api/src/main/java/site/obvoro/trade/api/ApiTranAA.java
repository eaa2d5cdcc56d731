/*
 * Declares one call mapped under /services/TAppTranAA that takes a head DataRow and returns a
 * DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppTranAA")
public interface ApiTranAA extends IService {

    /**
     * ApiTranAB declares the same name and signature, but this copy is reached under this
     * interface's own path.
     */
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow head);

}
