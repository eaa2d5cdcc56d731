package site.obvoro.common.trade.retail.services;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.core.VipAmountData;

/**
 * 会员储值月帐（表 vipamount：年月、卡号、期初、增加、减少、期末）：异动当月及以后各月一并更新，当月无记录时由上月期末带入
 */
public class VipAmountBook implements IBook {
    private IHandle handle;
    private final Map<String, double[]> items = new LinkedHashMap<>();

    @Override
    public void init(UpdateManager manager) {
        this.handle = manager.getHandle();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof VipAmountData;
    }

    @Override
    public void update(IBookData data) throws DataException {
        VipAmountData item = (VipAmountData) data;
        if (Utils.isEmpty(item.getCardNo()) || item.getDate() == null)
            return;
        String key = item.getDate().getYearMonth() + "`" + item.getCardNo();
        double[] amount = items.computeIfAbsent(key, k -> new double[2]);
        amount[0] += item.getAddAmount();
        amount[1] += item.getBackAmount();
    }

    @Override
    public void save() throws DataException {
        for (Map.Entry<String, double[]> entry : items.entrySet()) {
            String[] keys = entry.getKey().split("`", 2);
            int ym = Integer.parseInt(keys[0]);
            String cardNo = keys[1];
            double add = entry.getValue()[0];
            double back = entry.getValue()[1];
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "vipamount");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).gte("YM_", ym).build();
            query.add("order by YM_");
            query.open();
            if (!query.locate("YM_", ym)) {
                double init = priorEnd(ym, cardNo);
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("YM_", ym);
                query.setValue("CardNo_", cardNo);
                query.setValue("InitAmount_", init);
                query.setValue("AddAmount_", 0);
                query.setValue("BackAmount_", 0);
                query.setValue("EndAmount_", init);
                query.post();
            }
            query.first();
            while (query.fetch()) {
                query.edit();
                if (query.getInt("YM_") == ym) {
                    query.setValue("AddAmount_", query.getDouble("AddAmount_") + add);
                    query.setValue("BackAmount_", query.getDouble("BackAmount_") + back);
                } else {
                    query.setValue("InitAmount_", query.getDouble("InitAmount_") + add - back);
                }
                query.setValue("EndAmount_", query.getDouble("EndAmount_") + add - back);
                query.post();
            }
        }
        items.clear();
    }

    private double priorEnd(int ym, String cardNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select EndAmount_ from %s", "vipamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).lt("YM_", ym).build();
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("EndAmount_");
    }
}
