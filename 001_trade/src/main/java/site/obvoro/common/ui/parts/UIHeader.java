/*
 * Renders a page's header as an HTML header element. With navigation on, the header is an address
 * bar: each parent-page link is followed by " > " and then the page title. With navigation off,
 * only the title is written, as a heading. Callers add links through addLeftMenu and may set a
 * title before output; links appear in the order they were added. Child components follow in
 * either mode, and the default output shows the navigation.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.ui.page.UIPage;

/**
 * 页头：地址栏（上级菜单的链接）与页面标题
 */
public class UIHeader extends UIComponent {
    private final UIPage page;
    private final List<UrlRecord> leftMenus = new ArrayList<>();
    /**
     * Stays null until setPageTitle is called; getPageTitle then uses the fallbacks.
     */
    private String pageTitle;

    public UIHeader(UIPage page) {
        super();
        this.page = page;
    }

    public UIPage getPage() {
        return page;
    }

    /**
     * Picks the first available title: the explicit title, then the page form's id when the page
     * has a form, else "", so output always has a string to escape.
     */
    public String getPageTitle() {
        if (pageTitle != null)
            return pageTitle;
        if (page.getForm() != null)
            return page.getForm().getId();
        return "";
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    /**
     * 在地址栏中加入上级页面的链接
     */
    public UrlRecord addLeftMenu(String url, String name) {
        UrlRecord item = new UrlRecord(url, name);
        leftMenus.add(item);
        return item;
    }

    /**
     * Returns the live list, so links that callers add or remove through it also change the
     * output.
     */
    public List<UrlRecord> getLeftMenus() {
        return leftMenus;
    }

    public void output(HtmlWriter html, boolean showNav) {
        html.print("<header");
        outputPropertys(html);
        html.println(">");
        if (showNav) {
            html.print("<nav class=\"address\">");
            for (UrlRecord item : leftMenus) {
                // Both the URL and the name are escaped before printing, so each link is safe to
                // insert.
                html.print("<a href=\"%s\">%s</a> &gt; ", escape(item.getUrl()), escape(item.getName()));
            }
            html.print("<span class=\"title\">%s</span>", escape(getPageTitle()));
            html.println("</nav>");
        } else {
            html.println("<h1>%s</h1>", escape(getPageTitle()));
        }
        // Child components are written after the navigation or heading and before the closing tag.
        for (UIComponent item : this)
            item.output(html);
        html.println("</header>");
    }

    @Override
    public void output(HtmlWriter html) {
        output(html, true);
    }

}
