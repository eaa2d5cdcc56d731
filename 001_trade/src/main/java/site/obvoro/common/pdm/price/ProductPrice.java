/*
 * Holds one part's price as a fallback chain. Each orGet step queries its source through the
 * owning GetCusProductPrice only while no value is set, and the first nonzero price sticks.
 * Callers choose the order of the steps. When every step finds nothing, get returns 0 and orElse
 * returns the given default.
 */
package site.obvoro.common.pdm.price;

import cn.cerc.db.core.Utils;

/**
 * 一个商品的销售取价：依序尝试客户合约价、共用客户合约价、最新成交价、标准价，取到第一个不为零的价格为止
 */
public class ProductPrice {
    private final GetCusProductPrice owner;
    private final String partCode;
    /**
     * Null until some source yields a nonzero price; zero prices are never stored.
     */
    private Double value;

    ProductPrice(GetCusProductPrice owner, String partCode) {
        this.owner = owner;
        this.partCode = partCode;
    }

    /**
     * For example, if the contract price comes back as 0, value stays null and the next step
     * queries its own source.
     */
    private ProductPrice setIfEmpty(double price) {
        if (value == null && price != 0)
            value = price;
        return this;
    }

    /** 客户合约价 */
    public ProductPrice orGetCCPrice(double num) {
        return orGetCCPrice(null, num, null);
    }

    public ProductPrice orGetCCPrice(String currency, double num) {
        return orGetCCPrice(currency, num, null);
    }

    public ProductPrice orGetCCPrice(double num, String unit1) {
        return orGetCCPrice(null, num, unit1);
    }

    public ProductPrice orGetCCPrice(String currency, double num, String unit1) {
        if (value != null)
            return this;
        return setIfEmpty(owner.getContractPrice(owner.getCusCode(), partCode, currency, num, unit1));
    }

    /** 共用客户的合约价 */
    public ProductPrice orGetCommonCCPrice(double num) {
        return orGetCommonCCPrice(null, num, null);
    }

    public ProductPrice orGetCommonCCPrice(String currency, double num) {
        return orGetCommonCCPrice(currency, num, null);
    }

    public ProductPrice orGetCommonCCPrice(double num, String unit1) {
        return orGetCommonCCPrice(null, num, unit1);
    }

    public ProductPrice orGetCommonCCPrice(String currency, double num, String unit1) {
        // Skipped when there is no common customer code, so no query runs with an empty customer.
        if (value != null || Utils.isEmpty(owner.getCommonCusCode()))
            return this;
        return setIfEmpty(owner.getContractPrice(owner.getCommonCusCode(), partCode, currency, num, unit1));
    }

    /** 客户的最新成交价 */
    public ProductPrice orGetLastPrice() {
        if (value != null)
            return this;
        return setIfEmpty(owner.getLastPrice(partCode));
    }

    /** 按客户价格等级与折扣计算的标准价 */
    public ProductPrice orGetBasePrice() {
        if (value != null)
            return this;
        // The level price times the customer discount, rounded: OutUP_ 100 with discount 0.9 and 4
        // decimals gives 90.
        return setIfEmpty(owner.round(getGoodPrice() * owner.getDiscount()));
    }

    /** 客户价格等级对应的商品标准单价 */
    public double getGoodPrice() {
        // Returns the undiscounted level price, whatever value currently holds.
        return owner.getGoodPrice(partCode);
    }

    public double get() {
        return value == null ? 0 : value;
    }

    public double orElse(double other) {
        return value == null ? other : value;
    }
}
