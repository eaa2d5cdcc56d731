/*
 * Resolves sales prices for one customer. The constructor loads the customer's price level,
 * discount, common customer code and disabled flag from cusinfo. of then returns a ProductPrice
 * whose fallback steps call back into the package-private methods here. PartInfo rows are cached:
 * prepare queues codes, the next getPart reads all queued codes in one IN query, and codes not
 * found are stored as empty rows so they are not queried again. Contract prices and last-deal
 * prices are queried fresh on every call.
 */
package site.obvoro.common.pdm.price;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity.OutUPLevelEnum;
import site.obvoro.common.pdm.bo.PartNotFindException;

/**
 * 客户商品取价：客户合约价（PartSaleH/PartSaleB）、共用客户合约价、最新成交价（PartCusNewUP）、
 * 按客户价格等级与折扣计算的标准价（PartInfo）
 */
public class GetCusProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private String commonCusCode;
    /**
     * These defaults apply when the customer row is missing or holds no usable value: price level
     * OutUP_, discount factor 1, and 4 decimals for the standard price.
     */
    private OutUPLevelEnum level = OutUPLevelEnum.OutUP_;
    private double discount = 1;
    private int decimal = 4;
    /**
     * Stays false when cusinfo has no row for cusCode; of then rejects the call unless cusCode is
     * empty.
     */
    private boolean cusFound;
    private boolean cusDisable;
    /**
     * Codes waiting for the next batched PartInfo read, kept in insertion order. parts holds rows
     * already read, including empty rows for unknown codes.
     */
    private final Set<String> prepared = new LinkedHashSet<>();
    private final Map<String, DataRow> parts = new HashMap<>();

    public GetCusProductPrice(IHandle handle, String cusCode) {
        this(handle, cusCode, null);
    }

    /**
     * A non-null commonCusCode argument takes precedence over the customer's own CommonCusCode_.
     */
    public GetCusProductPrice(IHandle handle, String cusCode, String commonCusCode) {
        this.handle = handle;
        this.cusCode = cusCode;
        this.commonCusCode = commonCusCode;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OutUPLevel_,Discount_,CommonCusCode_,Disable_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (!query.eof()) {
            this.cusFound = true;
            this.cusDisable = query.getBoolean("Disable_");
            // OutUPLevel_ is an ordinal into OutUPLevelEnum. An out-of-range value such as -1
            // leaves the default level OutUP_ in place.
            int value = query.getInt("OutUPLevel_");
            if (value >= 0 && value < OutUPLevelEnum.values().length)
                this.level = OutUPLevelEnum.values()[value];
            // A zero discount means none is set, so the factor stays 1.
            if (query.getDouble("Discount_") != 0)
                this.discount = query.getDouble("Discount_");
            // The value from cusinfo is used only when the caller passed null; an explicitly
            // passed empty string is kept as is.
            if (commonCusCode == null)
                this.commonCusCode = query.getString("CommonCusCode_");
        }
    }

    /**
     * 登记将要取价的商品，以便一次读取
     */
    public GetCusProductPrice prepare(String partCode) {
        // Codes already cached are not queued again, so repeated prepare calls add no query work.
        if (!parts.containsKey(partCode))
            prepared.add(partCode);
        return this;
    }

    /**
     * 商品的价格；指定的客户须存在且未停用，商品须存在
     */
    public ProductPrice of(String partCode)
            throws DataValidateException, CusNotFindException, WorkingException, PartNotFindException {
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        // An empty cusCode skips the existence check and prices with the defaults; a disabled
        // customer is still rejected.
        if (!Utils.isEmpty(cusCode) && !cusFound)
            throw new CusNotFindException(cusCode);
        if (cusDisable)
            throw new WorkingException(String.format("客户 %s 已停用", cusCode));
        // Queuing the code before getPart folds it into the pending batch, so one query covers it
        // together with any codes prepared earlier.
        prepare(partCode);
        // A part missing from PartInfo is cached as an empty row without Code_, and that is how
        // not-found is detected here.
        if (!getPart(partCode).hasValue("Code_"))
            throw new PartNotFindException(partCode);
        return new ProductPrice(this, partCode);
    }

    /**
     * 标准价的小数位数
     */
    public GetCusProductPrice setDecimal(int decimal) {
        this.decimal = decimal;
        return this;
    }

    String getCusCode() {
        return cusCode;
    }

    String getCommonCusCode() {
        return commonCusCode;
    }

    double getDiscount() {
        return discount;
    }

    double round(double value) {
        // Rounds to decimal places; with decimal 4, 12.345678 becomes 12.3457.
        return Utils.roundTo(value, -decimal);
    }

    private DataRow getPart(String partCode) {
        // The queue is cleared before querying so those codes are not read again. putIfAbsent then
        // gives every queued code an entry, whether it was found or not.
        if (!prepared.isEmpty()) {
            List<String> codes = new ArrayList<>(prepared);
            prepared.clear();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,BoxUnit_,BoxNum_,InUP_,OutUP_,OutUP2_,ListUP_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", codes).build();
            query.openReadonly();
            while (query.fetch())
                parts.put(query.getString("Code_"), query.current());
            for (String code : codes)
                parts.putIfAbsent(code, new DataRow());
        }
        // A code that was never queued gets a fresh empty row, which is not cached.
        return parts.getOrDefault(partCode, new DataRow());
    }

    double getGoodPrice(String partCode) {
        // The level's enum name is used as the PartInfo column name, so each level must match one
        // of the price columns selected in getPart.
        return getPart(partCode).getDouble(level.name());
    }

    /**
     * 生效合约中该商品的单价，有包装单位时换算为包装单价
     */
    double getContractPrice(String code, String partCode, String currency, double num, String unit1) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s h", "PartSaleH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSaleB");
        // Only headers with Status_ 1 are matched. The currency filter is added only when a
        // currency is given.
        var where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", code).eq("h.Status_", 1)
                .eq("b.PartCode_", partCode);
        if (!Utils.isEmpty(currency))
            where.eq("h.Currency_", currency);
        where.build();
        // The newest contract by TBDate_ wins, and at most one row is read.
        query.add("order by h.TBDate_ desc");
        query.setMaximum(1);
        query.openReadonly();
        // Returning 0 when there is no contract lets ProductPrice fall through to its next source.
        if (query.eof())
            return 0;
        return toUnit1(partCode, query.getDouble("OriUP_"), unit1);
    }

    /**
     * 客户该商品的最新成交价
     */
    double getLastPrice(String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OriUP_ from %s", "PartCusNewUP");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", cusCode).eq("PartCode_", partCode).build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("OriUP_");
    }

    private double toUnit1(String partCode, double price, String unit1) {
        // Converts a per-unit price to a per-box price only when unit1 equals the part's BoxUnit_
        // and BoxNum_ is positive. For example, 2.5 with BoxNum_ 12 gives 30. In every other case
        // the price is returned unchanged.
        if (Utils.isEmpty(unit1))
            return price;
        DataRow part = getPart(partCode);
        if (unit1.equals(part.getString("BoxUnit_")) && part.getDouble("BoxNum_") > 0)
            return price * part.getDouble("BoxNum_");
        return price;
    }
}
