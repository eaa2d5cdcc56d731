package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UrlMenu (outside code): a named link of a menu. */
public class UrlMenu extends UIComponent {
    private String name;
    private String url;

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    public UrlMenu(UIComponent owner, String name, String url) {
        super(owner);
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<a href=\"%s\"", escape(url == null ? "#" : url));
        outputPropertys(html);
        html.print(">%s</a>", escape(name));
    }
}
