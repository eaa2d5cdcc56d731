/*
 * Caches PartinfoEntity objects by part code for the life of the instance. lookup rejects an empty
 * code and loads the entity through EntityQuery.findOne on the first request. It throws
 * PartNotFindException when no entity exists, and later calls for the same code return the cached
 * object.
 */
package site.obvoro.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 读取商品资料，同一商品只读一次
 */
public class GetPartInfo {
    private final IHandle handle;
    private final Map<String, PartinfoEntity> items = new HashMap<>();

    public GetPartInfo(IHandle handle) {
        this.handle = handle;
    }

    public PartinfoEntity lookup(String partCode) throws PartNotFindException, DataValidateException {
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        PartinfoEntity item = items.get(partCode);
        if (item == null) {
            item = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                    .orElseThrow(() -> new PartNotFindException(partCode));
            // Only successful finds are cached. A missing code throws before it reaches this line,
            // so asking for it again runs the query again.
            items.put(partCode, item);
        }
        return item;
    }
}
