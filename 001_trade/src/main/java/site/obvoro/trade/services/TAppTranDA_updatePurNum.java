/*
 * Changes the quantity of one purchase line (PurB, identified by TBNo_ and It_), or deletes the
 * line when the new quantity is negative. It checks the update permission and required fields,
 * refuses approved or final lines, and returns state 1 with no writes when the quantity is
 * unchanged. The quantity difference is queued in an UpdateManager as MrpNumStockData for the head
 * date's book month. That queue is applied by um.execute() only after the line and the PurH head
 * have been posted. Each change also writes a PurLog entry.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;

public class TAppTranDA_updatePurNum extends Handle {

    public TAppTranDA_updatePurNum(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("您没有采购单修改权限，无法修改", !SecurityPolice.check(this, "purchase.order", "update"));
        DataValidateException.stopRun("采购单号不允许为空！", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("采购单序不允许为空！", !headIn.hasValue("It_"));
        DataValidateException.stopRun("采购数量不允许为空！", !headIn.hasValue("Num_"));

        String purNo = headIn.getString("TBNo_");
        int purIt = headIn.getInt("It_");
        double newNum = headIn.getDouble("Num_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PurB");
        ds.add("where CorpNo_='%s'", getCorpNo());
        // TBNo_ is formatted into SQL text, so it goes through sqlString; purIt is an int and
        // needs no escaping.
        ds.add("and TBNo_='%s' and It_=%s", sqlString(purNo), purIt);
        ds.open();
        DataValidateException.stopRun(String.format("采购单序%s-%s没有找到", purNo, purIt), ds.eof());
        DataValidateException.stopRun(String.format("采购单序%s-%s已审核，不允许修改", purNo, purIt), ds.getBoolean("Approval_"));
        DataValidateException.stopRun(String.format("采购单序%s-%s已生效，不允许修改", purNo, purIt), ds.getBoolean("Final_"));

        double oldNum = ds.getDouble("Num_");
        // An exact double comparison: an equal value skips the log, the stock update and all
        // writes.
        if (newNum == oldNum) {
            return new DataSet().setState(1);
        }

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "PurH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlString(purNo));
        dsH.open();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // Only a strictly negative quantity deletes; zero takes the update branch and keeps the
        // line with Num_ 0.
        if (newNum < 0) {
            // 如果新输入的数量小于0则删除此采购明细，并且清除采购记录
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(dsH.getFastDate("TBDate_"));
            data.setCwCode(ds.getString("CWCode_"));
            data.setPartCode(ds.getString("PartCode_"));
            // The whole old quantity is reversed, so an old Num_ of 10 queues a purchase delta of
            // -10.
            data.setPurNum(ds.getDouble("Num_") * -1);

            PurLog.SavePurLog(this, PurLogType.采购单, purNo, ds.getString("PartCode_"),
                    ds.getDouble("Num_"), 0, "请购审核时删除了采购明细");

            ds.delete();
        } else {

            DataValidateException.stopRun(String.format("采购单%s没有找到", purNo), dsH.eof());

            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(dsH.getFastDate("TBDate_"));
            data.setCwCode(ds.getString("CWCode_"));
            data.setPartCode(ds.getString("PartCode_"));
            // Queues the delta, not the new total: old 10 and new 15 queue +5.
            data.setPurNum(newNum - ds.getDouble("Num_"));
            // 如果是原币模式则需要处理一下汇率
            CurrencyRate currencyRate = new CurrencyRate();
            // Captured before the edit so the head total can be adjusted by the difference after
            // the line is posted.
            double oldAmount = ds.getDouble("OriAmount_");
            PurLog.SavePurLog(this, PurLogType.采购单, purNo, ds.getString("PartCode_"),
                    ds.getDouble("Num_"), newNum, "请购审核修改采购明细");
            ds.edit();
            ds.setValue("Num_", newNum);
            // Without the currency-rate menu the amount is Num_ times OriUP_ rounded with
            // roundTo(-2), so 15 × 2.5 gives 37.5. With the menu, the head currency's formatting
            // is applied instead.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                ds.setValue("OriAmount_", Utils.roundTo(ds.getDouble("Num_") * ds.getDouble("OriUP_"), -2));
            else
                ds.setValue("OriAmount_", currencyRate.formatAmount(this, dsH.getString("Currency_"), ds.getDouble("Num_") * ds.getDouble("OriUP_")));

            // A spare line keeps SpareNum_ equal to the new quantity, and its amount is forced to
            // 0, overriding the value just computed.
            if (ds.getDouble("SpareNum_") != 0) {
                ds.setValue("SpareNum_", newNum);
                // 如果是备件的话，设置原币金额为0
                ds.setValue("OriAmount_", 0);
            }

            ds.post();

            // Moves the head by the line's change only: an old line amount of 25 and a new one of
            // 37.5 add 12.5 to Amount_.
            double diff = ds.getDouble("OriAmount_") - oldAmount;
            double newAmount = dsH.getDouble("Amount_") + diff;
            dsH.edit();
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dsH.setValue("Amount_", newAmount);
                dsH.setValue("TOriAmount_", newAmount);
            } else {
                dsH.setValue("Amount_", currencyRate.formatAmount(this, dsH.getString("Currency_"), newAmount));
                // In currency mode TOriAmount_ is the new amount times the head's ExRate_,
                // formatted in the default currency. Otherwise Amount_ and TOriAmount_ get the
                // same value.
                dsH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), newAmount * dsH.getDouble("ExRate_")));
            }
            dsH.post();
        }

        // Stock changes are applied last, after both the line and the head have been posted.
        um.execute();
        return new DataSet().setState(1);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of each
     * quote is not doubled again; null becomes an empty string.
     */
    private static String sqlString(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
