/*
 * Updates the last receiving date on purchase-order lines. update collects the PurB lines touched
 * by a receipt, and save writes LastInDate_ on each matching row. When finish is true it writes
 * the receipt date; otherwise it writes the latest date among the remaining effective AB receipts.
 * Keys are "purNo`purIt" in insertion order, so repeats collapse to one write, and both save and
 * close empty the list.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 更新采购单明细（PurB）的最后进货日期 LastInDate_：进货单生效时写入进货日期；
 * 撤销时（finish 为 false）改为其余已生效进货单中最近的进货日期
 */
public class DALastInDate extends Handle implements AutoCloseable {
    private final boolean finish;
    /**
     * Defaults to the time of creation; call setLastIndate before save to write the receipt's own
     * date instead.
     */
    private Datetime lastIndate = new Datetime();
    // 采购单号`序 → 商品编号
    private final Map<String, String> items = new LinkedHashMap<>();

    public DALastInDate(IHandle handle, boolean finish) {
        super(handle);
        this.finish = finish;
    }

    public void setLastIndate(Datetime lastIndate) {
        this.lastIndate = lastIndate;
    }

    /**
     * 登记进货明细所对应的采购单明细，无采购单号的忽略
     */
    public void update(String purNo, int purIt, String partCode) {
        if (Utils.isEmpty(purNo))
            return;
        // Registering the same order line twice keeps one entry, and the last partCode given wins.
        items.put(purNo + "`" + purIt, partCode);
    }

    public void save() {
        for (Map.Entry<String, String> item : items.entrySet()) {
            // Limit 2 splits the key back into the order number and the line number text.
            String[] key = item.getKey().split("`", 2);
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "PurB");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", key[0]).eq("It_", Integer.parseInt(key[1]))
                    .eq("PartCode_", item.getValue()).build();
            ds.open();
            // Order lines that are missing, or whose PartCode_ no longer matches, are skipped
            // without error.
            if (ds.eof())
                continue;
            ds.edit();
            // When undoing, the cancelled receipt must no longer have Status_ 1 by now, or max()
            // would still return its own date.
            ds.setValue("LastInDate_", finish ? lastIndate : lastInDate(key[0], key[1]));
            ds.post();
        }
        items.clear();
    }

    private Object lastInDate(String purNo, String purIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select max(h.TBDate_) as TBDate_ from %s h", "TranA2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "AB").eq("h.Status_", 1).eq("b.PurNo_", purNo)
                .eq("b.PurIt_", purIt).build();
        ds.openReadonly();
        // max() over no rows still returns one row with a null TBDate_, which the hasValue check
        // turns into null, clearing LastInDate_.
        return ds.eof() || !ds.current().hasValue("TBDate_") ? null : ds.getDatetime("TBDate_");
    }

    @Override
    public void close() {
        items.clear();
    }
}
