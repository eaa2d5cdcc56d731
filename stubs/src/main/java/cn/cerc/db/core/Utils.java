package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.UUID;

/** Stand-in for the framework's Utils (outside code): small helpers for texts, numbers and ids. */
public class Utils {
    private static final Random random = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Rounds half up; a negative scale keeps that many decimals (roundTo(x, -2) keeps 2). */
    public static double roundTo(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        BigDecimal d = new BigDecimal(Double.toString(value));
        return d.setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** Rounds half up to a whole number. */
    public static double round(double value) {
        return roundTo(value, 0);
    }

    /** The smallest whole number not below the value. */
    public static int ceil(double value) {
        return (int) Math.ceil(roundTo(value, -10));
    }

    /** Drops the decimals. */
    public static double trunc(double value) {
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }

    /** Formats a number by a DecimalFormat pattern such as "#.##" or "0.00". */
    public static String formatFloat(String pattern, double value) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        String result = format.format(new BigDecimal(Double.toString(value)));
        return "-0".equals(result) ? "0" : result;
    }

    public static String floatToStr(double value) {
        return DataRow.asString(value);
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static double strToDoubleDef(String text, double def) {
        if (text == null)
            return def;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int strToIntDef(String text, int def) {
        if (text == null)
            return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.trim().isEmpty())
            return false;
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    /** Part of a text from the 1-based position start, at most len characters. */
    public static String copy(String text, int start, int len) {
        if (text == null)
            return "";
        int from = Math.max(start - 1, 0);
        if (from >= text.length() || len <= 0)
            return "";
        return text.substring(from, Math.min(text.length(), from + len));
    }

    /** 1-based position of sub in text, 0 when not found. */
    public static int pos(String sub, String text) {
        if (sub == null || text == null)
            return 0;
        return text.indexOf(sub) + 1;
    }

    /** Doubles the single quotes and escapes back slashes, for a value put between quotes in SQL. */
    public static String safeString(String text) {
        if (text == null)
            return "";
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    /** A new unique id (36 characters). */
    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    /** A new unique id of 32 hex digits. */
    public static String getGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A random whole number from 0 to max - 1. */
    public static int random(int max) {
        return random.nextInt(max);
    }

    /** A text of len random digits. */
    public static String getNumRandom(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** Decodes a URL-encoded text. */
    public static String decode(String text, Charset charset) {
        if (text == null)
            return null;
        return URLDecoder.decode(text, charset);
    }

}
