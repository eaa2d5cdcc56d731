/*
 * Declares four calls mapped under /services/TAppTranAB. One takes a head DataRow and the other
 * three take a DataSet. asyncPartInfo and asyncSupInfo also declare DataException and
 * ServiceExecuteException, which callers must be ready for.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * searchSupBCLotNo receives its input as a DataSet named taskId, not as a single row.
 */
@RequestMapping("/services/TAppTranAB")
public interface ApiTranAB extends IService {

    /**
     * 申请单主档(TranAB)
     */
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow head);

    /**
     * 更新供应商的商品资料(EditSup_PartInfo)
     */
    public DataSet asyncPartInfo(IHandle handle, DataSet dataSet) throws DataException, ServiceExecuteException;

    /**
     * 更新供应商资料(EditSup)
     */
    public DataSet asyncSupInfo(IHandle handle, DataSet dataSet) throws DataException, ServiceExecuteException;

    /**
     * 通过批次查询对应申请单(searchSupBCLotNo)
     */
    public DataSet searchSupBCLotNo(IHandle handle, DataSet taskId);
}
