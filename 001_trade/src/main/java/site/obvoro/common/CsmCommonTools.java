package site.obvoro.common;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.TBType;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;

/** Checks of the warehouses that are kept by a cloud warehouse (CSM) for the company. */
public class CsmCommonTools {

    /** The cloud warehouse that keeps this warehouse of the signed-in company; empty when it keeps its own stock. */
    public static Optional<ContrastStockcwEntity> getContrastCW(IHandle handle, String cwCode) {
        // An empty code never reaches the query and counts as not kept by a cloud warehouse.
        if (Utils.isEmpty(cwCode))
            return Optional.empty();
        return EntityQuery.findOne(handle, ContrastStockcwEntity.class, cwCode);
    }

    /**
     * Stops when the warehouse of a line may not take the bill of type tb: it must be one of the
     * company's warehouses, not disabled, and not one kept by a cloud warehouse (whose stock
     * changes only through the cloud warehouse's own bills).
     */
    public static void checkCWCodeByTB(IHandle handle, String cwCode, String tb) throws DataValidateException {
        String title = TBType.of(tb).title();
        // Checks run in order (exists, not disabled, not cloud-kept), and only the first failure
        // is reported. The bill type's title is used in each message.
        StockCWListEntity cw = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode)
                .orElseThrow(() -> new DataValidateException(String.format("仓别 %s 不存在，不允许生效%s！", cwCode, title)));
        // A null disable flag counts as enabled.
        if (Boolean.TRUE.equals(cw.getDisable_()))
            throw new DataValidateException(String.format("仓别 %s 已停用，不允许生效%s！", cwCode, title));
        if (getContrastCW(handle, cwCode).isPresent())
            throw new DataValidateException(String.format("仓别 %s 由云仓管理，不允许在%s中直接使用！", cwCode, title));
    }

}
