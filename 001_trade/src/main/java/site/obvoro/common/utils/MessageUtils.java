package site.obvoro.common.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers for the text of messages. */
public class MessageUtils {

    /** Encodes text as a browser's encodeURIComponent does (space as %20, and ! ' ( ) ~ kept). */
    public static String encodeURIComponent(String value) {
        if (value == null)
            return "";
        // URLEncoder writes a space as "+" and escapes ! ' ( ) ~, and these replaces undo that.
        // Example: "a b!" gives "a%20b!".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
                .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }

}
