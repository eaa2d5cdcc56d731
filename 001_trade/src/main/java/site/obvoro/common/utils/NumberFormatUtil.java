package site.obvoro.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Short Chinese writing of large figures for the boards: 12345 gives 1.23万, 123456789 gives 1.23亿. */
public class NumberFormatUtil {

    public static String formatChineseNum(double value) {
        double abs = Math.abs(value);
        // The thresholds use the absolute value, so -12345 gives -1.23万.
        if (abs >= 100000000)
            return scale(value / 100000000) + "亿";
        if (abs >= 10000)
            return scale(value / 10000) + "万";
        return scale(value);
    }

    private static String scale(double value) {
        // Two decimals, rounded half up, with trailing zeros dropped: 20000 gives 2万, not 2.00万.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

}
