/*
 * Keeps per-shop running totals. online adds the amount to Balance_ and OnlineAmount_, while
 * offline adds it only to OfflineAmount_. Both go through open, which returns the shop's row ready
 * to edit, or a new zeroed row when none exists. After posting, each one appends a log row with
 * PayType_ 1 or 0.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 网单生效时更新店铺余额：在线支付的金额计入店铺余额（Balance_）与在线收款（OnlineAmount_），
 * 货到付款的金额计入待收款（OfflineAmount_）；每笔记入店铺收支明细
 * <p>
 * 表 t_shop_balance：CorpNo_、ShopCode_、Balance_、OnlineAmount_、OfflineAmount_、UpdateDate_；
 * 表 t_shop_balance_log：CorpNo_、ShopCode_、PayType_（1 在线支付，0 货到付款）、Amount_、AppUser_、AppDate_
 */
public class ShopBalanceTool extends Handle {
    public static final String TABLE = "t_shop_balance";
    public static final String TABLE_LOG = "t_shop_balance_log";

    public ShopBalanceTool(IHandle handle) {
        super(handle);
    }

    /**
     * 在线支付：计入店铺余额
     */
    public void online(String shopCode, double amount) {
        MysqlQuery ds = open(shopCode);
        // For example, Balance_ 100 plus an online payment of 30 becomes 130, and OnlineAmount_
        // grows by the same 30.
        ds.setValue("Balance_", ds.getDouble("Balance_") + amount);
        ds.setValue("OnlineAmount_", ds.getDouble("OnlineAmount_") + amount);
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        appendLog(shopCode, 1, amount);
    }

    /**
     * 货到付款：计入店铺待收款
     */
    public void offline(String shopCode, double amount) {
        MysqlQuery ds = open(shopCode);
        // Cash on delivery leaves Balance_ unchanged.
        ds.setValue("OfflineAmount_", ds.getDouble("OfflineAmount_") + amount);
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        appendLog(shopCode, 0, amount);
    }

    private MysqlQuery open(String shopCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("ShopCode_", shopCode).build();
        ds.open();
        // A shop's first payment creates its row with zero totals, so the additions in online and
        // offline start from 0. The query is returned in append or edit state, so the caller must
        // post.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("ShopCode_", shopCode);
            ds.setValue("Balance_", 0);
            ds.setValue("OnlineAmount_", 0);
            ds.setValue("OfflineAmount_", 0);
        } else {
            ds.edit();
        }
        return ds;
    }

    private void appendLog(String shopCode, int payType, double amount) {
        MysqlQuery log = new MysqlQuery(this);
        log.add("select * from %s", TABLE_LOG);
        // "where 1=2" gives an empty set with the log table's columns, ready for append.
        log.add("where 1=2");
        log.open();
        log.append();
        log.setValue("CorpNo_", getCorpNo());
        log.setValue("ShopCode_", shopCode);
        log.setValue("PayType_", payType);
        log.setValue("Amount_", amount);
        log.setValue("AppUser_", getUserCode());
        log.setValue("AppDate_", new Datetime());
        log.post();
    }
}
