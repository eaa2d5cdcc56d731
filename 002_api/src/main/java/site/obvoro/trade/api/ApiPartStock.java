/*
 * Declares one call mapped under /services/ApiPartStock that receives the target corp number as a
 * path variable and returns a DataSet.
 */
package site.obvoro.trade.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Every method of this interface is reached beneath this path, and the corpNo path variable below
 * is resolved against it.
 */
@RequestMapping("/services/ApiPartStock")
public interface ApiPartStock extends IService {

    /**
     * 补齐仓库商品默认数据
     */
    public DataSet appendDefault(IHandle handle, @PathVariable("corpNo") String corpNo);
}
