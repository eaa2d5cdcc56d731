package site.obvoro.common.core;

import java.nio.charset.Charset;

/**
 * Pinyin initials of a text, for the quick-search code of a name: 广州贸易 gives GZMY. Letters and
 * digits are kept (upper case); the common Chinese characters (first level of GB2312, which is
 * ordered by pinyin) give their initial; other characters are left out.
 */
public class PyIme {
    private static final Charset GB2312 = Charset.forName("GB2312");
    // First GB2312 code of each initial, A to Z, and the end of the first level.
    private static final int[] BOUNDS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCDDA,
            0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
    private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

    public static String GetShortCode(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            // ASCII is decided here. Spaces and symbols are dropped, e.g. a-1 gives A1.
            if (ch < 128) {
                if (Character.isLetterOrDigit(ch))
                    sb.append(Character.toUpperCase(ch));
                continue;
            }
            char initial = initial(ch);
            if (initial != 0)
                sb.append(initial);
        }
        return sb.toString();
    }

    private static char initial(char ch) {
        byte[] bytes = String.valueOf(ch).getBytes(GB2312);
        // Characters that GB2312 cannot encode as two bytes give no initial.
        if (bytes.length != 2)
            return 0;
        // The two bytes form one code, e.g. 0xB5 and 0xA0 give 0xB5A0.
        int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        // Codes before the first level, or at and after its end, give no initial.
        if (code < BOUNDS[0] || code >= BOUNDS[26])
            return 0;
        // Searching downward returns the last letter whose start is at or below the code. A letter
        // whose start equals the next letter's has no characters and is passed over.
        for (int i = 25; i >= 0; i--) {
            if (code >= BOUNDS[i] && BOUNDS[i] != BOUNDS[i + 1])
                return LETTERS[i];
        }
        return 0;
    }

}
