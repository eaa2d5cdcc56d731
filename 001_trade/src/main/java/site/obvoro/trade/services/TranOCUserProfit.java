/*
 * Reads one numeric option for a given supplier company.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.options.CustomOption;

/**
 * 网单分成比例：上游（供货方）帐套设定给下游的利润分成比例，
 * 分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量
 * <p>
 * 比例存于上游帐套的公司参数（s_corp_option，代码 TranOCUserProfit），未设定时为 0
 */
public class TranOCUserProfit {
    /**
     * The option key is the class's simple name, so renaming the class changes the code that is
     * looked up.
     */
    public static final String CODE = TranOCUserProfit.class.getSimpleName();

    public static double getProfitMargin(IHandle handle, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", CustomOption.CORP_TABLE);
        query.addWhere().eq("CorpNo_", supCorpNo).eq("Code_", CODE).build();
        query.openReadonly();
        if (query.eof())
            return 0;
        // A stored value that cannot be read as a number falls back to the default argument 0, the
        // same result as a missing row.
        return Utils.strToDoubleDef(query.getString("Value_"), 0);
    }
}
