package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** Stand-in for the framework's UIUrl (outside code): a link to a form (site and parameters) or to an address. */
public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String href;
    private String text;
    private String onclick;

    public UIUrl() {
        super();
    }

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setTarget(String target) {
        url.setTarget(target);
        return this;
    }

    public String getText() {
        return text;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    public UIUrl setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** The address set with setHref, else the site with its parameters. */
    public String getHref() {
        return href != null ? href : url.getUrl();
    }

    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    @Override
    public UIUrl setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIUrl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIUrl setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<a href=\"%s\"", escape(getHref()));
        if (url.getTarget() != null)
            html.print(" target=\"%s\"", escape(url.getTarget()));
        if (onclick != null)
            html.print(" onclick=\"%s\"", escape(onclick));
        outputPropertys(html);
        html.print(">");
        if (text != null)
            html.print(text);
        for (UIComponent item : getComponents())
            item.output(html);
        html.print("</a>");
    }
}
