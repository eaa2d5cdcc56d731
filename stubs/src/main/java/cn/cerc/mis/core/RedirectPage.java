package cn.cerc.mis.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Stand-in for the framework's RedirectPage (outside code): sends the browser to another page,
 * "FormId[.func]" (relative to /forms/) or any url, with the parameters put on it.
 */
public class RedirectPage implements IPage {
    private IForm form;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage() {
    }

    public RedirectPage(IForm form) {
        this.form = form;
    }

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public RedirectPage setForm(IForm form) {
        this.form = form;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public RedirectPage put(String key, Object value) {
        params.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    /** The url with its parameters. */
    public String getTarget() {
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(sb.indexOf("?") > -1 ? "&" : "?");
            sb.append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Override
    public String execute() throws ServletException, IOException {
        IForm owner = form != null ? form : FormServlet.getCurrentForm();
        owner.getResponse().sendRedirect(getTarget());
        return null;
    }
}
