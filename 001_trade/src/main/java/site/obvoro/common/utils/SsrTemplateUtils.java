package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

import site.obvoro.common.core.TBType;

/** Pieces of HTML for the server-side page templates. */
public class SsrTemplateUtils {

    /** The bill number of the row as a link to the bill's page (by its type, the first two letters). */
    public static String getTBlinkField(DataRow row, String tbNoField) {
        return link(row.getString(tbNoField), row.getString(tbNoField));
    }

    /** The bill number and line of the row (tbNo-it) as a link to the bill's page. */
    public static String getTBlinkField(DataRow row, String tbNoField, String itField) {
        String tbNo = row.getString(tbNoField);
        String it = row.getString(itField);
        // Example: tbNo AB001 with it 3 shows AB001-3. The link still carries only tbNo.
        return link(tbNo, Utils.isEmpty(it) ? tbNo : tbNo + "-" + it);
    }

    private static String link(String tbNo, String text) {
        String safeText = escape(text);
        // Numbers shorter than two characters are shown as plain text.
        if (Utils.isEmpty(tbNo) || tbNo.length() < 2)
            return safeText;
        // The two-letter prefix is tried first, then three letters when that has no detail page.
        String url = TBType.of(tbNo.substring(0, 2)).detailUrl();
        if (Utils.isEmpty(url) && tbNo.length() >= 3)
            url = TBType.of(tbNo.substring(0, 3)).detailUrl();
        if (Utils.isEmpty(url))
            return safeText;
        return String.format("<a href=\"%s?tbNo=%s\" target=\"_blank\">%s</a>", url, escape(tbNo), safeText);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
