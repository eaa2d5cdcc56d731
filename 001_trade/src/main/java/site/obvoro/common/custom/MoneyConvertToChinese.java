/*
 * Rounds the amount half up to fen and splits it into whole yuan and cents. The yuan are written
 * four digits at a time from the lowest group up, then jiao and fen or 整 follow, and a negative
 * amount gets 负 in front.
 */
package site.obvoro.common.custom;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Writes an amount in Chinese capital numerals, as on invoices: 1234.5 gives 壹仟贰佰叁拾肆元伍角整. */
public class MoneyConvertToChinese {
    private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
    private static final String[] UNITS = { "", "拾", "佰", "仟" };
    private static final String[] GROUPS = { "", "万", "亿", "万亿" };

    public static String convert(double amount) {
        BigDecimal value = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
        String sign = value.signum() < 0 ? "负" : "";
        value = value.abs();
        long yuan = value.longValue();
        // The cents are the fraction moved two places: 12.05 gives 5, so jiao is 0 and fen is 5.
        int cents = value.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        int jiao = cents / 10;
        int fen = cents % 10;
        if (yuan == 0 && cents == 0)
            return "零元整";

        StringBuilder sb = new StringBuilder(sign);
        if (yuan > 0)
            sb.append(integerPart(yuan)).append("元");
        if (cents == 0) {
            sb.append("整");
        } else {
            // With yuan present a zero jiao still shows as 零, so 12.05 reads 壹拾贰元零伍分, while 0.05
            // reads just 伍分.
            if (jiao > 0)
                sb.append(DIGITS[jiao]).append("角");
            else if (yuan > 0)
                sb.append("零");
            if (fen > 0)
                sb.append(DIGITS[fen]).append("分");
            else
                sb.append("整");
        }
        return sb.toString();
    }

    private static String integerPart(long value) {
        StringBuilder sb = new StringBuilder();
        int group = 0;
        boolean zeroPending = false;
        while (value > 0) {
            int part = (int) (value % 10000);
            if (part > 0) {
                String text = groupText(part) + GROUPS[group];
                // A group under 1000 has leading zeros, so the next higher group gets 零 after it:
                // 10005 becomes 壹万零伍. An all-zero group keeps the 零 pending, so 100000005 becomes
                // 壹亿零伍.
                if (zeroPending)
                    text = text + "零";
                sb.insert(0, text);
                zeroPending = part < 1000;
            } else {
                zeroPending = sb.length() > 0;
            }
            value /= 10000;
            group++;
        }
        String text = sb.toString();
        return text.startsWith("零") ? text.substring(1) : text;
    }

    private static String groupText(int part) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            // The cast applies to the quotient before %, taking one decimal digit: for 305 and i
            // 2, 3.05 becomes 3.
            int digit = (int) (part / Math.pow(10, i)) % 10;
            if (digit == 0) {
                // A zero only counts once a higher digit has been written, so 1005 gives 壹仟零伍 and
                // 50 gives 伍拾.
                zero = sb.length() > 0;
            } else {
                if (zero)
                    sb.append("零");
                sb.append(DIGITS[digit]).append(UNITS[i]);
                zero = false;
            }
        }
        return sb.toString();
    }

}
