/*
 * Immutable pair of a document type and document number, fixed at construction.
 */
package site.obvoro.common.trade.purchase;

/**
 * 用户购物车中一种单据的当前草稿：单别与单号
 */
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;

    public ShoppingRecord(String tb, String tbNo) {
        this.tb = tb;
        this.tbNo = tbNo;
    }

    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }
}
