/*
 * Holds one selected product: part code, quantity and free-item flag fixed at construction, plus a
 * changeable remark.
 */
package site.obvoro.common.trade.purchase;

/**
 * 选购的一笔商品
 */
public class ShopRecord {
    private final String partCode;
    private final double num;
    private final boolean spare;
    private double oriup;
    /**
     * Starts as an empty string, so getRemark never returns null unless setRemark is given null.
     */
    private String remark = "";

    public ShopRecord(String partCode, double num, boolean spare) {
        this.partCode = partCode;
        this.num = num;
        this.spare = spare;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }

    /**
     * 是否为赠品
     */
    public boolean isSpare() {
        return spare;
    }

    /**
     * 指定的单价，为 0 时由单据自行取价
     */
    public double getOriup() {
        return oriup;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
