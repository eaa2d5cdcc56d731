/*
 * Works out one part's purchase price by trying sources in the order of the calls, asking the
 * GetSupProductPrice owner for prices and part data. Each orGet step runs only while no price has
 * been found, keeps its price when it is non-zero, and returns this so that the steps chain. get
 * and orElse read the outcome.
 */
package site.obvoro.common.scm;

/**
 * 一个商品的采购取价：依序尝试厂商合约价、商品进货价乘厂商折扣，取到第一个不为零的价格为止
 */
public class SupProductPrice {
    private final GetSupProductPrice owner;
    private final String partCode;
    /**
     * Stays null until a step finds a non-zero price; null is how the later steps know they must
     * still run.
     */
    private Double value;

    /**
     * Package-private, so instances come only from code in this package that supplies the owner.
     */
    SupProductPrice(GetSupProductPrice owner, String partCode) {
        this.owner = owner;
        this.partCode = partCode;
    }

    /** 厂商合约价；isDB 为委外加工价 */
    public SupProductPrice orGetCDPrice(double num) {
        return orGetCDPrice(null, num, null, false);
    }

    public SupProductPrice orGetCDPrice(String currency, double num) {
        return orGetCDPrice(currency, num, null, false);
    }

    public SupProductPrice orGetCDPrice(double num, boolean isDB) {
        return orGetCDPrice(null, num, null, isDB);
    }

    public SupProductPrice orGetCDPrice(String currency, double num, boolean isDB) {
        return orGetCDPrice(currency, num, null, isDB);
    }

    public SupProductPrice orGetCDPrice(double num, String unit1) {
        return orGetCDPrice(null, num, unit1, false);
    }

    public SupProductPrice orGetCDPrice(String currency, double num, String unit1) {
        return orGetCDPrice(currency, num, unit1, false);
    }

    public SupProductPrice orGetCDPrice(double num, String unit1, boolean isDB) {
        return orGetCDPrice(null, num, unit1, isDB);
    }

    /**
     * All the shorter overloads delegate here, passing null for an omitted currency or unit1 and
     * false for an omitted isDB.
     */
    public SupProductPrice orGetCDPrice(String currency, double num, String unit1, boolean isDB) {
        // Once an earlier step has found a price, the owner is not asked again.
        if (value == null) {
            double price = owner.getContractPrice(partCode, currency, unit1, isDB);
            // A zero contract price counts as having no price, so the next step in the chain is
            // still tried.
            if (price != 0)
                value = price;
        }
        return this;
    }

    /** 商品进货价乘厂商折扣 */
    public SupProductPrice orGetBasePrice() {
        if (value == null) {
            // For example, InUP_ 10 times a discount of 0.9 gives 9. When either factor is 0 the
            // product is 0, and the value stays unset.
            double price = getGoodPrice() * owner.getDiscount();
            if (price != 0)
                value = price;
        }
        return this;
    }

    /** 商品的标准进货价 */
    public double getGoodPrice() {
        return owner.getPart(partCode).getDouble("InUP_");
    }

    public double get() {
        // Returns 0 when no step produced a price; orElse lets the caller choose a different
        // fallback.
        return value == null ? 0 : value;
    }

    public double orElse(double other) {
        return value == null ? other : value;
    }
}
