package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * How the company computes the cost of its stock. The value is the ordinal of the method; the
 * scale of the cost unit price is kept beside it under the code CostCalMethod.Point.
 */
@Component
public class CostCalMethod extends CorpOption {

    /**
     * The stored value is the ordinal, so never reorder these constants.
     */
    public enum CostCalMethodEnum {
        月末一次加权平均, 移动加权平均
    }

    @Override
    public String getTitle() {
        return "存货成本计算方式";
    }

    @Override
    public String getDefault() {
        return "0";
    }

    public static CostCalMethodEnum getMethod(IHandle handle) {
        // Non-numeric text falls back to 0; for example "1" gives 移动加权平均.
        int value = Utils.strToIntDef(new CostCalMethod().getValue(handle), 0);
        CostCalMethodEnum[] items = CostCalMethodEnum.values();
        // Ordinals outside 0..1, such as -1 or 7, fall back to the first method.
        return value >= 0 && value < items.length ? items[value] : items[0];
    }

    /** Scale passed to Utils.roundTo for cost unit prices: -4 keeps four decimals. */
    public static int getPoint(IHandle handle) {
        CostCalMethod option = new CostCalMethod();
        String value = new CostPoint(option).getValue(handle);
        // The sign is forced negative: "4" and "-4" both give -4, and non-numeric text gives -4.
        return -Math.abs(Utils.strToIntDef(value, 4));
    }

    private static class CostPoint extends CorpOption {
        private final CostCalMethod owner;

        CostPoint(CostCalMethod owner) {
            this.owner = owner;
        }

        @Override
        public String getKey() {
            // The key is the owner's key plus ".Point", so both settings stay paired.
            return owner.getKey() + ".Point";
        }

        @Override
        public String getTitle() {
            return "存货成本单价小数位数";
        }

        @Override
        public String getDefault() {
            return "4";
        }
    }

}
