/*
 * Declares seven calls mapped under /services/TAppTranOD. All but ImportFromCusDA2 take a single
 * item DataRow; ImportFromCusDA2 takes a DataSet and may throw DataValidateException.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppTranOD")
public interface ApiTranOD extends IService {

    public DataSet getOrdH(IHandle handle, DataRow item);

    public DataSet getOrdB(IHandle handle, DataRow item);

    /**
     * This is the only call here that accepts several rows at once and declares
     * DataValidateException.
     */
    public DataSet ImportFromCusDA2(IHandle handle, DataSet head) throws DataValidateException;

    public DataSet getMKToDBSupCode(IHandle handle, DataRow item);

    public DataSet createODToDA(IHandle handle, DataRow item);

    public DataSet createODToBC(IHandle handle, DataRow item);

    public DataSet createUOToUD(IHandle handle, DataRow item);
}
