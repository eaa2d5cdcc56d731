package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's UrlRecord (outside code): a link with its site (form id such as
 * "TFrmTranOD.modify" or an address), query parameters, caption and target.
 */
public class UrlRecord {
    public enum Target {
        _blank;
    }

    private String site;
    private String name;
    private String title;
    private String target;
    private String id;
    private String cssStyle;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        this.site = String.format(format, args);
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public UrlRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getId() {
        return id;
    }

    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    /** The style of the link written for it. */
    public UrlRecord setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    /** The address: the site followed by its parameters, url-encoded. */
    public String getUrl() {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        if (params.isEmpty())
            return sb.toString();
        sb.append(sb.indexOf("?") > -1 ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, String> item : params.entrySet()) {
            if (!first)
                sb.append("&");
            first = false;
            sb.append(encode(item.getKey())).append("=").append(encode(item.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getUrl();
    }

    public static class Builder {
        private final UrlRecord url;

        public Builder(String site) {
            url = new UrlRecord().setSite(site);
        }

        public Builder put(String key, String value) {
            url.putParam(key, value);
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }
}
