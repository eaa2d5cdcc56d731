/*
 * Returns a supplier's payable summary for each month. SupCode_, YMFrom_ and YMTo_ go to
 * MonthBook.open with ledger type AP, and the per-month rows are appended with currencies merged.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 应付帐款
 */
@Component
@Scope("prototype")
public class TAppTranAP extends CustomService {

    /**
     * 供应商 SupCode_ 在 YMFrom_~YMTo_ 各月的应付月结（ARAPamount，TB_ 为 AP）：期初 InitAmount_、进货 AddAmount_、退回
     * BackAmount_、支付 ActualAmount_、调整 AdjAmount_、期末 EndAmount_
     */
    public boolean getAPInfo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Only the supplier code is checked here. Malformed year-months are rejected inside
        // MonthBook.
        DataValidateException.stopRun("供应商代码不允许为空！", !headIn.hasValue("SupCode_"));
        dataOut().appendDataSet(MonthBook.open(this, "AP", headIn.getString("SupCode_"), headIn.getString("YMFrom_"),
                headIn.getString("YMTo_")));
        return true;
    }
}
