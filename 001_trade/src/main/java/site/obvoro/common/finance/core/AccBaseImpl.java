package site.obvoro.common.finance.core;

/**
 * The accounts of the standard chart that the program books to, and the two sides of a voucher
 * line.
 */
public class AccBaseImpl {
    /** Debit side of a voucher line. */
    public static final int accDr = 0;
    /** Credit side of a voucher line. */
    public static final int accCr = 1;

    /** 库存商品 */
    public String ACC_1405() {
        // These codes are written to AccCode_ of voucher lines, e.g. ACC_1405 gives "1405".
        return "1405";
    }

    /** 生产成本 */
    public String ACC_5001() {
        return "5001";
    }

    /** 营业收入-主营业务外收入 */
    public String ACC_5100_1030() {
        return "5100-1030";
    }

}
