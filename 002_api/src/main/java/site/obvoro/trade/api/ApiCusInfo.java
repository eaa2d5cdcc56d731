/*
 * Declares a customer-record service mapped under /services/TAppCusInfo with ten calls. Each call
 * receives the caller's IHandle and a context DataRow carrying its parameters, and returns a
 * DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Every method has the same parameter shape, so a caller builds one row of named fields per call
 * and reads the answer from the returned DataSet.
 */
@RequestMapping("/services/TAppCusInfo")
public interface ApiCusInfo extends IService {
    /**
     * 清除当前账套的Vine品牌信息条码
     */
    public DataSet clearVineCorp(IHandle handle, DataRow context);

    /**
     * 清除指定客户的品牌信息条码
     */
    public DataSet clearVineCorpByCorpNo(IHandle handle, DataRow context);

    /**
     * 获取客户代码
     */
    public DataSet getCusCode(IHandle handle, DataRow context);

    /**
     * 根据品牌方CorpNo获取客户资料
     */
    public DataSet getCusInfoByCusCorpNo(IHandle handle, DataRow context);

    /**
     * 获取客户业务代码
     */
    public DataSet getCusSalesCode(IHandle handle, DataRow context);

    /**
     * 根据代理商手机号获取所属客户以及品牌上传状态
     */
    public DataSet getMobile(IHandle handle, DataRow context);

    /**
     * 根据品牌方CorpNo获取客户上级信息
     */
    public DataSet getOutUpLevelByCorpNo(IHandle handle, DataRow context);

    /**
     * 以CusCode为单位获取客户上级信息
     */
    public DataSet getOutUpLevelByCusCode(IHandle handle, DataRow context);

    /**
     * 同步供应商品牌CusCode
     */
    public DataSet updateByCusCode(IHandle handle, DataRow context);

    /**
     * 查询客户档
     */
    public DataSet getCusInfo(IHandle handle, DataRow context);
}
