/*
 * Declares three calls mapped under /services/TAppBrandInfo, each taking the caller's IHandle and
 * a head DataRow of parameters and returning a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This path is the prefix for all three methods, so changing it moves every method's request path.
 */
@RequestMapping("/services/TAppBrandInfo")
public interface ApiBrandInfo extends IService {
    /**
     * 根据品牌名称以及供应商名称查询品牌编号
     */
    public DataSet checkBrand(IHandle handle, DataRow head);

    /**
     * 根据客户代码、客户品牌名清除品牌信息条码
     */
    public DataSet delBrandShareByCardNo(IHandle handle, DataRow head);

    /**
     * 更新品牌信息条码的标记状态
     */
    public DataSet updateBrandBySup(IHandle handle, DataRow head);
}
