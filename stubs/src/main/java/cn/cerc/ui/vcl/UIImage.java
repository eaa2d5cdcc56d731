package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

/** Stand-in for the framework's UIImage (outside code): an img element; a resize process adds its query to the address. */
public class UIImage extends UIComponent {
    private String src;
    private String alt;
    private AliyunOssProcess process;

    public UIImage() {
        super();
    }

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public String getSrc() {
        return src;
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    @Override
    public UIImage setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIImage setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String url = src == null ? "" : src;
        if (process != null && !url.isEmpty())
            url = process.apply(url);
        html.print("<img src=\"%s\"", escape(url));
        if (alt != null)
            html.print(" alt=\"%s\"", escape(alt));
        outputPropertys(html);
        html.print("/>");
    }
}
