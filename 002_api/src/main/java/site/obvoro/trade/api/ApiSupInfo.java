/*
 * Declares a supplier-record service mapped under /services/TAppSupInfo with nine calls. Each call
 * takes the caller's IHandle and one DataRow of parameters, and returns a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The parameter is named head, context or sql depending on the method, but its declared type is
 * DataRow in every case, so callers pass the same kind of row whatever the name suggests.
 */
@RequestMapping("/services/TAppSupInfo")
public interface ApiSupInfo extends IService {
    /**
     * 客户建档申请
     */
    public DataSet cusAppendSup(IHandle handle, DataRow head);

    /**
     * 获取对应账套下供应商的客户代码
     */
    public DataSet getMySupCodeByCusCorpNo(IHandle handle, DataRow head);

    /**
     * 获取品牌方地址与绑定状态
     */
    public DataSet getSupAD(IHandle handle, DataRow context);

    /**
     * 获取供应方的供应代码
     */
    public DataSet getSupCode(IHandle handle, DataRow head);

    /**
     * 通过品牌方的CorpNo获取该品牌方的供应商资料
     */
    public DataSet getSupInfoByCorpNo(IHandle handle, DataRow context);

    /**
     * 根据供应商账套获取供应商信息
     */
    public DataSet getSupInfoBySupCorpNo(IHandle handle, DataRow context);

    /**
     * 更新预档客户的Vine账套信息
     */
    public DataSet updateVineCorp(IHandle handle, DataRow context);

    /**
     * 同步供应商品牌SupCode
     */
    public DataSet updateBySupCode(IHandle handle, DataRow sql);

    /**
     * 查询供应商档
     */
    public DataSet getSupInfo(IHandle handle, DataRow context);

}
