/*
 * Declares five calls mapped under /services/TAppTranBC. Two take a single item DataRow, and three
 * take a whole DataSet and declare DataValidateException.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppTranBC")
public interface ApiTranBC extends IService {
    public DataSet getBCH(IHandle handle, DataRow item);

    public DataSet getBCB(IHandle handle, DataRow item);

    /**
     * This call and the next two declare DataValidateException, which callers must handle.
     */
    public DataSet Search_Super_BC_Detiles2(IHandle handle, DataSet context) throws DataValidateException;

    public DataSet Search_BC_Details2(IHandle handle, DataSet context) throws DataValidateException;

    public DataSet search_BCToAB2(IHandle handle, DataSet context) throws DataValidateException;
}
