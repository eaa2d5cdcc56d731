/*
 * Serves supplier payable ledgers through TradeBook, built with the flag false, the supplier code
 * and the optional currency. get_SupTrade_Detail returns TradeBook's history for the range.
 * GetAPDetailedHistory adds a running balance to TradeBook's detail rows, starting from
 * balanceBefore at the start date.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 供应商应付往来
 */
@Component
@Scope("prototype")
public class TAppSupBook extends CustomService {

    /**
     * 供应商 SupCode_ 在 TBDate_From~TBDate_To 的对账表：首行期初、各单一行（Amount1 进货、Amount5 退回、Amount4 调整、
     * Amount2 付款、Amount3 余额），末行合计
     */
    public boolean get_SupTrade_Detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("供应商代码不允许为空！", !headIn.hasValue("SupCode_"));
        TradeBook book = new TradeBook(this, false, headIn.getString("SupCode_"), headIn.getString("Currency_"));
        dataOut().appendDataSet(book.history(TradeBook.dateFrom(headIn), TradeBook.dateTo(headIn)));
        return true;
    }

    /**
     * 供应商 SupCode_（币别 Currency_）在 TBDate_From~TBDate_To 的应付明细：借方 OriAmount_（进货）、贷方 DaiAmount_
     * （退回、付款）与结存 ARAmount_；IsBill_ 为 0 只取未对账、1 只取已对账的进退货
     */
    public boolean GetAPDetailedHistory() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("供应商代码不允许为空！", !headIn.hasValue("SupCode_"));
        TradeBook book = new TradeBook(this, false, headIn.getString("SupCode_"), headIn.getString("Currency_"));
        Datetime from = TradeBook.dateFrom(headIn);
        // The running balance starts from whatever TradeBook reports as owed before the start
        // date.
        double balance = book.balanceBefore(from);
        // IsBill_ is passed on as raw text to select unbilled or billed rows.
        dataOut().appendDataSet(book.detail(from, TradeBook.dateTo(headIn), headIn.getString("IsBill_")));
        dataOut().first();
        while (dataOut().fetch()) {
            // Debits add and credits subtract. An opening of 500, a debit of 200 and then a credit
            // of 300 give 700 and then 400. Each ARAmount_ is rounded to two decimals, but the
            // carried balance is not.
            balance += dataOut().getDouble("OriAmount_") - dataOut().getDouble("DaiAmount_");
            dataOut().setValue("ARAmount_", Utils.roundTo(balance, -2));
        }
        return true;
    }
}
