/*
 * Declares an application-order service mapped under /services/TAppTranDA with nine calls, each
 * taking the caller's IHandle and returning a DataSet. Eight take a DataRow of parameters, while
 * createQRCodeDA takes a DataSet of ids so that it can carry several rows.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Every call of this interface is exposed beneath this path.
 */
@RequestMapping("/services/TAppTranDA")
/**
 * 申请单主档(TranDA)
 *
 */
public interface ApiTranDA extends IService {

    /**
     * 申请单生产采购单(CreateDAToOD)
     */
    public DataSet createDAToOD(IHandle handle, DataRow context);

    /**
     * 申请单生成调拨单(CreateDAToAB)
     */
    public DataSet createDAToAB(IHandle handle, DataRow context);

    /**
     * 申请单更新对应订单标志(updateTranDE)
     */
    public DataSet updateTranDE(IHandle handle, DataRow context);

    /**
     * 生成退货申请单(CreateUDToUO)
     */
    public DataSet createUDToUO(IHandle handle, DataRow context);

    /**
     * 申请单主档(TranDA)
     */
    public DataSet getPurH(IHandle handle, DataRow context);

    /**
     * 申请单主档(TranDA)
     */
    public DataSet downloadDA(IHandle handle, DataRow mk);

    /**
     * 申请单生成二维码(CreateQRCode)
     */
    public DataSet createQRCodeDA(IHandle handle, DataSet ids);

    /**
     * 申请单查找批次
     */
    public DataSet searchBatchDA(IHandle handle, DataRow context);

    /**
     * 根据申请单查找批次信息
     */
    public DataSet searchBatchDetail(IHandle handle, DataRow context);

}
