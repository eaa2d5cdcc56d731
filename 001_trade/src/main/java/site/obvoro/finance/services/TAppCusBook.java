/*
 * Serves customer receivable ledgers by delegating to TradeBook, built with the flag true, the
 * customer code and the optional currency. get_custrade_history returns TradeBook's history for
 * the date range. GetARDetailedHistory returns its detail rows. Both methods read the range
 * through TradeBook.dateFrom and dateTo.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 客户应收往来
 */
@Component
@Scope("prototype")
public class TAppCusBook extends CustomService {

    /**
     * 客户 CusCode_ 在 TBDate_From~TBDate_To 的对账表：首行期初、各单一行（Amount1 销货、Amount5 退货、Amount4 调整、
     * Amount2 收款、Amount3 余额），末行合计
     */
    public boolean get_custrade_history() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Only the customer code is checked here. The date fields are read by TradeBook's helpers.
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        TradeBook book = new TradeBook(this, true, headIn.getString("CusCode_"), headIn.getString("Currency_"));
        dataOut().appendDataSet(book.history(TradeBook.dateFrom(headIn), TradeBook.dateTo(headIn)));
        return true;
    }

    /**
     * 客户 CusCode_（币别 Currency_）在 TBDate_From~TBDate_To 的应收明细：借方 OriAmount_、贷方 DaiAmount_、开票 IVAmount_；
     * BillStatus_ 为 0 只取未对账、1 只取已对账的销退货
     */
    public boolean GetARDetailedHistory() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        TradeBook book = new TradeBook(this, true, headIn.getString("CusCode_"), headIn.getString("Currency_"));
        // BillStatus_ is passed on as raw text, so TradeBook decides how 0, 1 or a missing value
        // filter the rows.
        dataOut().appendDataSet(book.detail(TradeBook.dateFrom(headIn), TradeBook.dateTo(headIn),
                headIn.getString("BillStatus_")));
        // The cursor is rewound so that every appended row is visited. Each row's IVAmount_ is
        // then set to 0, whatever detail returned for it.
        dataOut().first();
        while (dataOut().fetch())
            dataOut().setValue("IVAmount_", 0);
        return true;
    }
}
