package site.obvoro.common.core.other;

/** A link to a page outside this site (a product page on a shop platform, ...). */
public class ExternalUrl {
    private final String url;

    public ExternalUrl(String url) {
        this.url = url == null ? "" : url.trim();
    }

    /** The address to open: the link as given, with http:// put in front when it names no protocol. */
    public String getUrl() {
        if (url.isEmpty() || url.matches("(?i)^[a-z][a-z0-9+.-]*:.*") || url.startsWith("//"))
            return url;
        return "http://" + url;
    }

}
