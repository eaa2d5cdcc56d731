/*
 * Declares a service contract mapped under /services/TAppBOM; its four declared methods each take
 * the caller's IHandle plus one head DataRow and return a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppBOM")
public interface ApiBomInfo extends IService {
    public DataSet getBOMH(IHandle handle, DataRow Head);

    public DataSet getBOMB(IHandle handle, DataRow Head);

    public DataSet getBOML1(IHandle handle, DataRow Head);

    public DataSet getBOML2(IHandle handle, DataRow Head);
}
