/*
 * Gives the addresses of the images that pages and print layouts show. Most methods return a
 * site-relative path: the folder followed by the file name. The Report_ logo methods instead go
 * through logo, which looks the file up on the classpath and returns its resource URL, or the
 * relative path when it is not found. getAliOSSLitimg turns an object-store image address into the
 * address of a resized thumbnail.
 */
package site.obvoro.common.core;

/**
 * Addresses of the images that pages and print layouts show. Each image is a file of the site's
 * images folder named after its method.
 */
public class ImageConfig {

    /**
     * Prefix used by the plain image methods and by logo, both for the classpath lookup and for
     * its fallback. It ends with a slash, so a file name is appended directly.
     */
    private static final String FOLDER = "images/";

    public static String Icon_TemplateConfig() {
        return FOLDER + "Icon_TemplateConfig.png";
    }

    public static String SEARCH_ICON() {
        return FOLDER + "SEARCH_ICON.png";
    }

    public static String BLOCK301_LEFT() {
        return FOLDER + "BLOCK301_LEFT.png";
    }

    public static String TAOBAO() {
        return FOLDER + "TAOBAO.png";
    }

    public static String ALL_OUT() {
        return FOLDER + "ALL_OUT.png";
    }

    public static String PRINT() {
        return FOLDER + "PRINT.png";
    }

    /**
     * Resolved through logo, so the result may be a full resource URL rather than the relative
     * path that the plain methods give.
     */
    public static String Report_silverAngel() {
        return logo("Report_silverAngel.png");
    }

    public static String block301_rightIcon() {
        return FOLDER + "block301_rightIcon.png";
    }

    public static String WAIT_ACCEPT() {
        return FOLDER + "WAIT_ACCEPT.png";
    }

    public static String SURE_RECEIVE() {
        return FOLDER + "SURE_RECEIVE.png";
    }

    public static String workFlowHistoryIcon() {
        return FOLDER + "workFlowHistoryIcon.png";
    }

    public static String tickBC() {
        return FOLDER + "tickBC.png";
    }

    public static String Report_204017_Logo() {
        return logo("Report_204017_Logo.png");
    }

    public static String LINK_BOTH() {
        return FOLDER + "LINK_BOTH.png";
    }

    public static String CLIP() {
        return FOLDER + "CLIP.png";
    }

    public static String shopping_Empty() {
        return FOLDER + "shopping_Empty.png";
    }

    public static String oc_wangwang() {
        return FOLDER + "oc_wangwang.png";
    }

    public static String image_lock() {
        return FOLDER + "image_lock.png";
    }

    public static String ZENG() {
        return FOLDER + "ZENG.png";
    }

    public static String UP() {
        return FOLDER + "UP.png";
    }

    public static String SUN() {
        return FOLDER + "SUN.png";
    }

    public static String STAR() {
        return FOLDER + "STAR.png";
    }

    public static String Report_icode_172005() {
        return logo("Report_icode_172005.png");
    }

    public static String Report_DMR() {
        return logo("Report_DMR.png");
    }

    public static String Report_214009_Logo() {
        return logo("Report_214009_Logo.png");
    }

    public static String Report_204001_Logo() {
        return logo("Report_204001_Logo.png");
    }

    public static String Report_184023_Logo() {
        return logo("Report_184023_Logo.png");
    }

    public static String PurSuccessBg() {
        return FOLDER + "PurSuccessBg.png";
    }

    public static String PurSuccess() {
        return FOLDER + "PurSuccess.png";
    }

    public static String PASTE() {
        return FOLDER + "PASTE.png";
    }

    public static String MOON() {
        return FOLDER + "MOON.png";
    }

    public static String GRASS() {
        return FOLDER + "GRASS.png";
    }

    public static String FLOWER() {
        return FOLDER + "FLOWER.png";
    }

    public static String DOWN() {
        return FOLDER + "DOWN.png";
    }

    public static String DATE_ICON() {
        return FOLDER + "DATE_ICON.png";
    }

    public static String CardGroup4() {
        return FOLDER + "CardGroup4.png";
    }

    public static String CardGroup3() {
        return FOLDER + "CardGroup3.png";
    }

    public static String COPY() {
        return FOLDER + "COPY.png";
    }

    /**
     * The address of a thumbnail of an image kept in the object store: the store scales it to the
     * given width when the address asks for it. Other addresses are returned as they are.
     */
    public static String getAliOSSLitimg(String url, int width) {
        // Only addresses under the object store host are changed. A null address comes back as
        // null. An address that already has a query string is returned as it is, because the
        // parameter below is appended with a "?".
        if (url == null || !url.startsWith(ObvoroOss.host()) || url.contains("?"))
            return url;
        // With the default host, "/oss/a.png" and width 120 give
        // "/oss/a.png?x-oss-process=image/resize,w_120".
        return String.format("%s?x-oss-process=image/resize,w_%d", url, width);
    }


    /** A company logo or picture of the print layouts: the picture of the program's resources (images/), by its address. */
    private static String logo(String name) {
        // Looks the name up under images/ through this class's class loader, which returns null
        // when there is no such resource.
        java.net.URL url = ImageConfig.class.getClassLoader().getResource(FOLDER + name);
        // When the resource is found, the result is its URL string, such as a file: or jar: URL.
        // Otherwise the result is the same relative path that the plain methods return.
        return url == null ? FOLDER + name : url.toString();
    }
}
