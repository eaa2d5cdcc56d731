package site.obvoro.common.finance;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;

/**
 * A book of monthly balances: one row a month for each key (a partner and currency, a bank
 * account, ...) holding the opening balance InitAmount_, the month's movements and the closing
 * balance EndAmount_. A bill's changes are added up per key and month, then written: a month
 * without a row opens with the closing balance of the key's last month before it, and the
 * balances of the later months move by the same amount.
 */
public abstract class AmountBook implements IBook {
    private IHandle handle;
    /**
     * Items are kept in the order the bill added them, and save writes them in that order.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();

    /** Table of the book. */
    protected abstract String table();

    /** Fields that hold the movements of a month. */
    protected abstract String[] amountFields();

    /** How a movement changes the balance: 1 adds, -1 takes away, 0 leaves it (a memo such as tax). */
    protected abstract int sign(String amountField);

    @Override
    public void init(UpdateManager manager) {
        this.handle = manager.getHandle();
    }

    protected IHandle getHandle() {
        return handle;
    }

    /**
     * Adds a movement for the key in the month.
     *
     * @param ym    month (yyyyMM)
     * @param keys  key fields and their values, in pairs
     * @param field the movement field
     */
    protected void addAmount(String ym, Object[] keys, String field, double amount) {
        // A zero movement is dropped. A key whose movements are all zero opens no month row.
        if (amount == 0)
            return;
        // The id is the month followed by each key name and value, joined by tabs. The same key in
        // another month is a separate Item.
        StringBuilder id = new StringBuilder(ym);
        for (Object key : keys)
            id.append('\t').append(key);
        Item item = items.computeIfAbsent(id.toString(), k -> new Item(ym, keys));
        // Repeated movements are summed. AddAmount_ of 100 and -30 gives 70.
        item.amounts.merge(field, amount, Double::sum);
    }

    @Override
    public void save() throws DataException {
        for (Item item : items.values())
            write(item);
        // Cleared after writing, so a second save without new updates writes nothing.
        items.clear();
    }

    private void write(Item item) {
        // The net effect on the balance: InAmount_ 100 and OutAmount_ 30 give 70. Memo fields with
        // sign 0 add nothing.
        double change = 0;
        for (Map.Entry<String, Double> entry : item.amounts.entrySet())
            change += sign(entry.getKey()) * entry.getValue();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table());
        where(query, item.keys).eq("YM_", item.ym).build();
        query.open();
        if (query.eof()) {
            // Read before append. If the last earlier month closed at 500, the new month opens
            // with InitAmount_ 500 and EndAmount_ 500.
            double init = lastEndAmount(item);
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            for (int i = 0; i < item.keys.length; i = i + 2)
                query.setValue((String) item.keys[i], item.keys[i + 1]);
            query.setValue("YM_", item.ym);
            // Zeroes the movement columns so the additions below start from 0 rather than null.
            for (String field : amountFields())
                query.setValue(field, 0);
            query.setValue("InitAmount_", init);
            query.setValue("EndAmount_", init);
        } else {
            query.edit();
        }
        for (Map.Entry<String, Double> entry : item.amounts.entrySet())
            query.setValue(entry.getKey(), query.getDouble(entry.getKey()) + entry.getValue());
        query.setValue("EndAmount_", query.getDouble("EndAmount_") + change);
        query.post();

        // Later months are left alone when only memo fields moved or the movements cancel out.
        if (change == 0)
            return;
        MysqlQuery later = new MysqlQuery(handle);
        later.add("select * from %s", table());
        where(later, item.keys).gt("YM_", item.ym).build();
        later.open();
        // Every later month moves by the same change in both its opening and closing balance. This
        // keeps each opening equal to the closing of the month before: posting 70 into an earlier
        // month adds 70 to both balances of every later month.
        while (later.fetch()) {
            later.edit();
            later.setValue("InitAmount_", later.getDouble("InitAmount_") + change);
            later.setValue("EndAmount_", later.getDouble("EndAmount_") + change);
            later.post();
        }
    }

    private double lastEndAmount(Item item) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select EndAmount_ from %s", table());
        where(query, item.keys).lt("YM_", item.ym).build();
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        // A key with no earlier month opens at 0.
        return query.eof() ? 0 : query.getDouble("EndAmount_");
    }

    private SqlWhere where(MysqlQuery query, Object[] keys) {
        // CorpNo_ is always part of the filter, so only the signed-in company's rows are read or
        // changed.
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        for (int i = 0; i < keys.length; i = i + 2)
            where.eq((String) keys[i], keys[i + 1]);
        return where;
    }

    private static class Item {
        private final String ym;
        private final Object[] keys;
        private final Map<String, Double> amounts = new LinkedHashMap<>();

        Item(String ym, Object[] keys) {
            this.ym = ym;
            this.keys = keys;
        }
    }

}
