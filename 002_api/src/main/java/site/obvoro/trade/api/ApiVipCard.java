/*
 * Declares one call mapped under /services/TAppVipCard that takes a DataRow of input and returns
 * its result as a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/services/TAppVipCard")
public interface ApiVipCard extends IService {
    /**
     * 计算供应商对客户的折扣率
     */
    public DataSet getDiscount(IHandle handle,DataRow dataIn);

}
