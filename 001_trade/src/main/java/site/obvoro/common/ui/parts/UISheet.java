/*
 * Base of the toolbar blocks. Each block renders as a section holding an optional caption, a list
 * built from text lines and then links, any child components, and an optional action link at the
 * bottom. Subclasses supply only the default caption through getDefaultCaption. Callers fill the
 * block through addLine, addUrl and getOperaUrl before output runs.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.UrlMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具栏中的一个区块：标题、若干行文字、若干链接与一个操作链接
 */
public abstract class UISheet extends UIComponent {
    /**
     * Stays null unless set, so getCaption falls back to the subclass default.
     */
    private String caption;
    private final List<String> lines = new ArrayList<>();
    private final List<UrlRecord> urls = new ArrayList<>();
    /**
     * Created lazily by getOperaUrl; while it is null, no action div is written.
     */
    private UrlMenu operaUrl;

    public UISheet(UIComponent owner) {
        super(owner);
    }

    protected abstract String getDefaultCaption();

    public String getCaption() {
        return caption != null ? caption : getDefaultCaption();
    }

    public UISheet setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /**
     * 加入一行文字（可含 HTML）
     */
    public UISheet addLine(String line) {
        lines.add(line);
        return this;
    }

    /**
     * 按格式加入一行文字
     */
    public UISheet addLine(String format, Object... args) {
        // Only an explicitly empty args array keeps the format as given, so a "%" in the text is
        // not read as a format sign. For example, addLine("50%% done", new Object[0]) stores "50%%
        // done" unchanged, while addLine("%d items", 3) stores "3 items".
        lines.add(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public List<String> getLines() {
        return lines;
    }

    /**
     * 加入一个链接，由调用者设置其名称与地址
     */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    /**
     * 加入一个已设置好的链接
     */
    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    public List<UrlRecord> getUrls() {
        return urls;
    }

    /**
     * 区块底部的操作链接
     */
    public UrlMenu getOperaUrl() {
        // The first call creates the menu, so output shows the action link only after a caller has
        // fetched it and given it a URL.
        if (operaUrl == null)
            operaUrl = new UrlMenu(null);
        return operaUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<section");
        outputPropertys(html);
        html.println(">");
        String text = getCaption();
        // Setting the caption to "" hides the caption div instead of falling back to the default.
        // The caption and the lines are printed without escaping, so they may carry HTML.
        if (text != null && !"".equals(text))
            html.println("<div class=\"caption\">%s</div>", text);
        html.println("<ul>");
        for (String line : lines)
            html.println("<li>%s</li>", line);
        // Links are list items after the text lines, inside the same ul.
        for (UrlRecord url : urls)
            outputUrl(html, url);
        html.println("</ul>");
        for (UIComponent item : this)
            item.output(html);
        // Both conditions are needed: a menu fetched but given no URL writes nothing.
        if (operaUrl != null && operaUrl.getUrl() != null) {
            html.print("<div class=\"opera\">");
            operaUrl.output(html);
            html.println("</div>");
        }
        html.println("</section>");
    }

    protected void outputUrl(HtmlWriter html, UrlRecord url) {
        html.print("<li><a href=\"%s\"", escape(url.getUrl()));
        if (url.getId() != null)
            html.print(" id=\"%s\"", escape(url.getId()));
        if (url.getTarget() != null)
            html.print(" target=\"%s\"", escape(url.getTarget()));
        if (url.getTitle() != null)
            html.print(" title=\"%s\"", escape(url.getTitle()));
        // The link's id, target and title are escaped, but its name is printed as is, like the
        // text lines.
        html.println(">%s</a></li>", url.getName());
    }

}
