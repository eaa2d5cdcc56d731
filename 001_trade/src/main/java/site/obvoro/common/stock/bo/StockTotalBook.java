/*
 * Collects per-part quantity deltas in memory from stock and MRP book data, then adds them onto
 * the PartStock table and, if enabled, onto PartInfo prices. The UpdateManager calls init to
 * supply the handle, then accept and update for each data item, and save once at the end.
 * StockData feeds stock, dates and unit price. MrpNumStockData feeds order, purchase, make,
 * surplus and plan quantities. save clears the collected totals, so the same instance can take
 * another batch.
 */
package site.obvoro.common.stock.bo;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.core.other.UpdateManager;

/**
 * 商品总库存帐（表 PartStock）：库存、订单未交、采购在途、生产在制、备货、计划数，及可用库存（库存减订单未交）
 */
public class StockTotalBook implements IBook {
    private IHandle handle;
    private boolean updateLastDate;
    private boolean updateInUP;
    private boolean updateCostUP;
    /**
     * Pending deltas keyed by part code. LinkedHashMap keeps the order in which parts were first
     * seen, and save writes them in that order.
     */
    private final Map<String, Total> items = new LinkedHashMap<>();

    /**
     * Deltas for one part since the last save. The numbers are sums, while the two dates and inUP
     * keep only the last value seen.
     */
    private static class Total {
        double stock;
        double ordNum;
        double purNum;
        double makeNum;
        double surNum;
        double planNum;
        FastDate lastInDate;
        FastDate lastOutDate;
        double inUP;
    }

    /**
     * 是否更新最后进货、出货日期
     */
    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }

    /**
     * 是否以进货单价更新商品进货价（PartInfo.InUP_）
     */
    public StockTotalBook setUpdateInUP(boolean updateInUP) {
        this.updateInUP = updateInUP;
        return this;
    }

    /**
     * 是否以进货单价更新商品成本价（PartInfo.CostUP_）
     */
    public StockTotalBook setUpdateCostUP(boolean updateCostUP) {
        this.updateCostUP = updateCostUP;
        return this;
    }

    @Override
    public void init(UpdateManager manager) {
        this.handle = manager.getHandle();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof StockData || data instanceof MrpNumStockData;
    }

    @Override
    public void update(IBookData data) throws DataException {
        if (data instanceof StockData item) {
            Total total = items.computeIfAbsent(item.getPartCode(), key -> new Total());
            total.stock += item.getStock();
            // A date is taken only from an item that actually moved stock in or out and carries a
            // date. The last such item processed wins, even if its date is earlier than one seen
            // before.
            if (item.getInNum() > 0 && item.getDate() != null)
                total.lastInDate = item.getDate();
            if (item.getOutNum() > 0 && item.getDate() != null)
                total.lastOutDate = item.getDate();
            // Zero or negative unit prices are ignored, so a later zero-price item cannot wipe an
            // earlier positive price.
            if (item.getInUP() > 0)
                total.inUP = item.getInUP();
        } else if (data instanceof MrpNumStockData item) {
            Total total = items.computeIfAbsent(item.getPartCode(), key -> new Total());
            total.ordNum += item.getOrdNum();
            total.purNum += item.getPurNum();
            total.makeNum += item.getMakeNum();
            total.surNum += item.getSurNum();
            total.planNum += item.getPlanNum();
        }
    }

    @Override
    public void save() throws DataException {
        for (Map.Entry<String, Total> entry : items.entrySet()) {
            String partCode = entry.getKey();
            Total total = entry.getValue();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "PartStock");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
            query.open();
            // A part with no PartStock row for the corporation gets a new row. Otherwise the
            // existing row is edited in place.
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("Code_", partCode);
            } else {
                query.edit();
            }
            double stock = query.getDouble("Stock_") + total.stock;
            double ordNum = query.getDouble("OrdNum_") + total.ordNum;
            query.setValue("Stock_", stock);
            query.setValue("OrdNum_", ordNum);
            query.setValue("PurNum_", query.getDouble("PurNum_") + total.purNum);
            query.setValue("MakeNum_", query.getDouble("MakeNum_") + total.makeNum);
            query.setValue("SurNum_", query.getDouble("SurNum_") + total.surNum);
            query.setValue("PlanNum_", query.getDouble("PlanNum_") + total.planNum);
            // Available stock is recomputed from the new totals. For example, stored Stock_ 100
            // plus delta -10 gives 90, and stored OrdNum_ 30 plus delta 5 gives 35, so AvaiStock_
            // becomes 55.
            query.setValue("AvaiStock_", stock - ordNum);
            // Dates are written only when the flag is on and an item actually set them, so stored
            // dates are otherwise left as they were.
            if (updateLastDate) {
                if (total.lastInDate != null)
                    query.setValue("LastInDate_", total.lastInDate);
                if (total.lastOutDate != null)
                    query.setValue("LastOutDate_", total.lastOutDate);
            }
            query.post();

            // PartInfo is touched only when at least one price flag is on and a positive incoming
            // unit price was seen. A part with no PartInfo row is skipped without error.
            if ((updateInUP || updateCostUP) && total.inUP > 0) {
                MysqlQuery part = new MysqlQuery(handle);
                part.add("select * from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
                part.open();
                if (!part.eof()) {
                    part.edit();
                    if (updateInUP)
                        part.setValue("InUP_", total.inUP);
                    if (updateCostUP)
                        part.setValue("CostUP_", total.inUP);
                    part.post();
                }
            }
        }
        // Clearing after all parts are written keeps a second save from adding the same deltas
        // again.
        items.clear();
    }
}
