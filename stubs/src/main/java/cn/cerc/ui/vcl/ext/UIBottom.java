package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIBottom (outside code): a button-like link of a page's bottom bar. */
public class UIBottom extends UIComponent {
    private String caption;
    private String url;

    public UIBottom(UIComponent owner) {
        super(owner);
    }

    public String getCaption() {
        return caption;
    }

    public UIBottom setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public UIBottom setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public UIBottom setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<a class=\"bottom\" href=\"%s\"", escape(url == null ? "#" : url));
        outputPropertys(html);
        html.print(">%s</a>", escape(caption));
    }
}
