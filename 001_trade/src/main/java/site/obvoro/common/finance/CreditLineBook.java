/*
 * During update, sums a bill's signed credit amounts per customer. In save, reads or creates each
 * customer's row, adds the sum to UsedAmount_ and, when checking applies, rejects a rise past the
 * limit. init must run before save, because save needs the handle. A customer with no row starts
 * at limit 0 and used 0, so it is never blocked.
 */
package site.obvoro.common.finance;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.services.CreditLineData;

/**
 * The credit each customer uses, against the credit limit granted to it, in cuscreditline
 * (CorpNo_, CusCode_, CreditLimit_, UsedAmount_). When asked to check and the company controls
 * credit (CusCreditLiit), a bill that would take a customer above a limit it has (above 0) stops.
 */
public class CreditLineBook implements IBook {
    public static final String TABLE = "cuscreditline";
    private IHandle handle;
    /**
     * Off unless set, and even when set the check only runs while CusCreditLiit is on.
     */
    private boolean checkCusAllowAmount;
    private final Map<String, Double> items = new LinkedHashMap<>();

    public CreditLineBook setCheckCusAllowAmount(boolean checkCusAllowAmount) {
        this.checkCusAllowAmount = checkCusAllowAmount;
        return this;
    }

    @Override
    public void init(UpdateManager manager) {
        this.handle = manager.getHandle();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof CreditLineData;
    }

    @Override
    public void update(IBookData data) {
        CreditLineData item = (CreditLineData) data;
        // Rows with no customer or with a zero amount never reach the table.
        if (Utils.isEmpty(item.getCusCode()) || item.getAmount() == 0)
            return;
        items.merge(item.getCusCode(), item.getAmount(), Double::sum);
    }

    @Override
    public void save() throws DataException {
        boolean check = checkCusAllowAmount && CusCreditLiit.isOn(handle);
        for (Map.Entry<String, Double> entry : items.entrySet()) {
            String cusCode = entry.getKey();
            double amount = entry.getValue();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", TABLE);
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", cusCode).build();
            query.open();
            if (query.eof()) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("CusCode_", cusCode);
                query.setValue("CreditLimit_", 0);
                query.setValue("UsedAmount_", 0);
            } else {
                query.edit();
            }
            // Rounded to two decimals before the comparison with the limit.
            double used = Utils.roundTo(query.getDouble("UsedAmount_") + amount, -2);
            double limit = query.getDouble("CreditLimit_");
            // Only increases are checked, so releasing credit always passes. With limit 1000, used
            // 800 and amount 300, used becomes 1100 and the message shows 200 still free.
            if (check && amount > 0 && limit > 0 && used > limit)
                throw new DataValidateException(String.format("客户 %s 的信用额度 %s 不足，本单需用 %s，可用额度仅剩 %s", cusCode,
                        limit, amount, Utils.roundTo(limit - used + amount, -2)));
            query.setValue("UsedAmount_", used);
            query.setValue("UpdateDate_", new Datetime());
            query.post();
        }
        // Not reached after a throw: customers earlier in the map are already posted, and the sums
        // stay in the map.
        items.clear();
    }

}
