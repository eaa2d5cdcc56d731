/*
 * Mirrors a bill's stock movements into a linked company's books. Each detail row whose warehouse
 * code (CWCode_) has a t_contrast_stockcw mapping for the current company posts its quantity to
 * the mapped company and warehouse. It does so through an UpdateManager that carries a stock total
 * book and a stock detail book. The direction comes from the source bill type and flips for a
 * Cancel entry, and each row gets its own manager.
 */
package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;

/**
 * 云仓库存同步：货主单据中位于云仓仓别的商品，按仓别对照（表 t_contrast_stockcw）增减云仓帐套的库存； 进货、退货为入库，其它为出库，撤销时反向
 */
@Component
public class QueueUpdatePartStock extends AbstractObjectQueue<RemoteSyncQueueData> {

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity) {
        DataSet data = entity.getData();
        FastDate date = data.head().getFastDate("TBDate_");
        TBType tb = entity.getSrcTB();
        // Types AB, AG and AI add stock and every other type takes it away: an AG row with Num_ 5
        // adds 5, and the same row sent as Cancel takes 5 away.
        int sign = (tb == TBType.AB || tb == TBType.AG || tb == TBType.AI) ? 1 : -1;
        if (entity.getConsumerType() == RemoteSyncQueueData.ConsumerType.Cancel)
            sign = -sign;
        try {
            for (DataRow row : data) {
                MysqlQuery contrast = new MysqlQuery(handle);
                contrast.add("select net_corp_no_,net_cw_code_ from %s", "t_contrast_stockcw");
                contrast.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cw_code_", row.getString("CWCode_")).build();
                contrast.openReadonly();
                if (contrast.eof())
                    continue;
                IHandle csm = AbstractObjectSyncQueue.asCorp(handle, contrast.getString("net_corp_no_"));
                UpdateManager um = new UpdateManager(csm);
                um.addBook(new StockTotalBook());
                um.addBook(new StockDetailBook());
                um.add(new StockData()).setDate(date).setPartCode(row.getString("PartCode_"))
                        .setCwCode(contrast.getString("net_cw_code_")).setStock(sign * row.getDouble("Num_"));
                um.execute();
            }
            return true;
        } catch (DataException e) {
            return false;
        }
    }
}
