package site.obvoro.common.finance;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;

/**
 * The company's currencies: which one is its own, the list to choose from, and amounts rounded to
 * the decimal places of their currency.
 */
@Component
public class CurrencyRate {
    /** Currency of a company that names none. */
    public static final String DEFAULT_CURRENCY = "CNY";
    /** Decimal places of an amount whose currency is not on file. */
    private static final int DEFAULT_POINT = 2;

    /** The currency used when a company or partner names none. */
    public String DefaultCurrency() {
        // An instance method that returns the constant.
        return DEFAULT_CURRENCY;
    }

    /** The signed-in company's own currency. */
    public String getDefaultCurrency(IHandle handle) {
        // A company with no record, or with an empty currency, falls back to CNY.
        String currency = EntityQuery.findOne(handle, OurInfoEntity.class, handle.getCorpNo())
                .map(OurInfoEntity::getCurrency_).orElse("");
        return Utils.isEmpty(currency) ? DefaultCurrency() : currency;
    }

    /** The amount rounded to the decimal places of its currency. */
    public double formatAmount(IHandle handle, String currency, double amount) {
        // A currency not on file rounds to 2 places. Utils.roundTo takes the decimal places as a
        // negative number, so 2 places passes -2.
        int point = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                .map(CurrencyHeadEntity::getPoint_).orElse(DEFAULT_POINT);
        return Utils.roundTo(amount, -point);
    }

    /** Code and name of each currency of the company, the company's own one first. */
    public Map<String, String> getCurrencyMap(IHandle handle) {
        Map<String, String> items = new LinkedHashMap<>();
        loadToMap(handle, items);
        return items;
    }

    /** Fills the map with code and name of each currency of the company; returns the company's own. */
    public String loadToMap(IHandle handle, Map<String, String> items) {
        String defaultCurrency = getDefaultCurrency(handle);
        // The company's own currency goes first, with its code as its name. If the table lists it
        // again, the name there replaces the code but the entry keeps first place.
        items.put(defaultCurrency, defaultCurrency);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", CurrencyHeadEntity.TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Code_");
        query.open();
        while (query.fetch()) {
            String name = query.getString("Name_");
            // A currency with a blank name is shown by its code.
            items.put(query.getString("Code_"), Utils.isEmpty(name) ? query.getString("Code_") : name);
        }
        return defaultCurrency;
    }

}
