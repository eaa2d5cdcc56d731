/*
 * Reads the monthly receivable/payable ledger table ARAPamount. ym turns a year-month text into a
 * yyyyMM integer, and open uses two such integers to bound a read-only query for one object of one
 * ledger type in the calling company. That query sums every amount column for each month, merging
 * all currencies.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * 应收、应付的月结（ARAPamount）查询
 */
class MonthBook {

    /** 年月 yyyyMM（可带 -）转为数值 */
    static int ym(String text) throws DataValidateException {
        // Hyphens are removed and anything past six characters is cut off. So yyyy-MM and yyyyMM
        // give the same six digits, and a yyyy-MM-dd text loses its day part.
        String ym = text.replace("-", "");
        if (ym.length() > 6)
            ym = ym.substring(0, 6);
        // Anything other than exactly six digits stops the run, such as a short text or letters,
        // and the message quotes the caller's original text.
        DataValidateException.stopRun(String.format("年月 %s 不正确！", text), !ym.matches("\\d{6}"));
        return Integer.parseInt(ym);
    }

    /** 对象 objCode 在 ymFrom~ymTo 各月（合并各币别）的月结 */
    static MysqlQuery open(IHandle handle, String tb, String objCode, String ymFrom, String ymTo) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select YM_,sum(InitAmount_) as InitAmount_,sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,");
        ds.add("sum(ActualAmount_) as ActualAmount_,sum(AdjAmount_) as AdjAmount_,sum(EndAmount_) as EndAmount_");
        ds.add("from %s", "ARAPamount");
        // Both bounds come from ym, so they compare as plain inclusive integers. A malformed bound
        // stops the run before the query opens.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).eq("ObjCode_", objCode)
                .between("YM_", ym(ymFrom), ym(ymTo)).build();
        ds.add("group by YM_ order by YM_");
        ds.openReadonly();
        return ds;
    }
}
