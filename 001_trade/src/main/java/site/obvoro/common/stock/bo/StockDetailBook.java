/*
 * Acts as an IBook in two phases. init takes the handle from the UpdateManager, update sums each
 * StockData's stock change in memory by month, part and warehouse, and save writes each sum to
 * StockNum and then empties the map. init must run before save, which uses the handle. The
 * optional warehouse check runs during save and throws before that warehouse's rows are touched.
 */
package site.obvoro.common.stock.bo;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 分仓月库存帐（表 StockNum：年月、商品、仓别、库存）：异动当月及以后各月的库存一并增减，当月无记录时由上月结存带入
 */
public class StockDetailBook implements IBook {
    private IHandle handle;
    /**
     * False by default, so warehouses are checked only when setEnableCWAccessCheck(true) is
     * called.
     */
    private boolean enableCWAccessCheck;
    /**
     * Pending changes keyed by month, part and warehouse. Insertion order is kept, so save writes
     * the keys in the order they first appeared.
     */
    private final Map<String, Double> items = new LinkedHashMap<>();

    /**
     * 是否检查仓别存在且未停用
     */
    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void init(UpdateManager manager) {
        this.handle = manager.getHandle();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof StockData;
    }

    @Override
    public void update(IBookData data) throws DataException {
        StockData item = (StockData) data;
        // The zero check comes before the validations, so a record with no change passes even
        // without a warehouse or date.
        if (item.getStock() == 0)
            return;
        DataValidateException.stopRun("库存异动的仓别不允许为空！", Utils.isEmpty(item.getCwCode()));
        DataValidateException.stopRun("库存异动的日期不允许为空！", item.getDate() == null);
        String key = String.join("`", item.getDate().getYearMonth(), item.getPartCode(), item.getCwCode());
        // Movements with the same key are summed before any database write. For example, +5 and -2
        // for one month, part and warehouse become a single +3.
        items.put(key, items.getOrDefault(key, 0d) + item.getStock());
    }

    @Override
    public void save() throws DataException {
        for (Map.Entry<String, Double> entry : items.entrySet()) {
            // The limit of 3 splits the key back into year-month, part code and warehouse code, in
            // the order they were joined.
            String[] keys = entry.getKey().split("`", 3);
            int ym = Integer.parseInt(keys[0]);
            String partCode = keys[1];
            String cwCode = keys[2];
            if (enableCWAccessCheck)
                checkCW(cwCode);
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "StockNum");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode)
                    .gte("YM_", ym).build();
            query.open();
            // When the target month has no row yet, one is appended and seeded with the latest
            // earlier closing stock, before the change is added below.
            if (!query.locate("YM_", ym)) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("YM_", ym);
                query.setValue("PartCode_", partCode);
                query.setValue("CWCode_", cwCode);
                query.setValue("Stock_", priorStock(ym, partCode, cwCode));
                query.post();
            }
            query.first();
            // Adds the same change to each loaded row. For example, a prior closing of 100 and a
            // later row of 120 become 105 and 125 after a change of +5.
            while (query.fetch()) {
                query.edit();
                query.setValue("Stock_", query.getDouble("Stock_") + entry.getValue());
                query.post();
            }
        }
        // Emptying the map means a second save does not apply the same changes again.
        items.clear();
    }

    /**
     * Returns the latest stock recorded before ym for the part and warehouse, or 0 when there is
     * no earlier month.
     */
    private double priorStock(int ym, String partCode, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Stock_ from %s", "StockNum");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode)
                .lt("YM_", ym).build();
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("Stock_");
    }

    private void checkCW(String cwCode) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Disable_ from %s", "StockCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cwCode).build();
        query.openReadonly();
        // The existence check comes first, so Disable_ is read only when the warehouse row was
        // found.
        DataValidateException.stopRun(String.format("仓别 %s 不存在！", cwCode), query.eof());
        DataValidateException.stopRun(String.format("仓别 %s 已停用，不允许库存异动！", cwCode),
                query.getBoolean("Disable_"));
    }
}
