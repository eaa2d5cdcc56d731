/*
 * Renders a titled list of images, each linking to itself in a new tab, with an optional delete
 * link after it.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表：每张图片附删除链接
 */
public class UIImageList extends UIComponent {
    private final String title;
    /**
     * Each entry is {imageUrl, deleteUrl}, and deleteUrl is null when deletion was not allowed.
     */
    private final List<String[]> items = new ArrayList<>();

    public UIImageList(UIComponent owner, String title) {
        super(owner);
        this.title = title;
        setCssClass("imageList");
    }

    /**
     * 加入一张图片及其删除地址
     */
    public UIImageList add(String imageUrl, String deleteUrl) {
        return add(imageUrl, deleteUrl, true);
    }

    /**
     * 加入一张图片，allowDelete 为 false 时不显示删除链接
     */
    public UIImageList add(String imageUrl, String deleteUrl, boolean allowDelete) {
        // With allowDelete false the delete URL is dropped here, so output has nothing to show for
        // it.
        items.add(new String[] { imageUrl, allowDelete ? deleteUrl : null });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        html.println(">");
        html.println("<div class=\"title\">%s</div>", escape(title));
        html.println("<ul>");
        for (String[] item : items) {
            html.print("<li><a href=\"%s\" target=\"_blank\"><img src=\"%s\"/></a>", escape(item[0]), escape(item[0]));
            // Both null and empty delete URLs suppress the link, so add(url, "") also shows no
            // delete link.
            if (item[1] != null && !"".equals(item[1]))
                html.print("<a class=\"delete\" href=\"%s\">删除</a>", escape(item[1]));
            html.println("</li>");
        }
        html.println("</ul>");
        html.println("</div>");
    }

}
