package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;

/** Stand-in for the framework's Block301 (outside code): a card: an icon on the left, a title with icons, caption-value lines and a link (getOperator). */
public class Block301 extends UIComponent {
    private final UIImage leftIcon = new UIImage();
    private String title = "";
    private final List<UIImage> icons = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>();
    private final UrlRecord operator = new UrlRecord();

    public Block301(UIComponent owner) {
        super(owner);
    }

    public UIImage getLeftIcon() {
        return leftIcon;
    }

    public Block301 setTitle(String format, Object... args) {
        this.title = String.format(format, args);
        return this;
    }

    public Block301 addIcon(UIImage icon) {
        icons.add(icon);
        return this;
    }

    public Block301 add(String caption, String value) {
        items.add(new String[] { caption, value });
        return this;
    }

    public UrlRecord getOperator() {
        return operator;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block301\"");
        outputPropertys(html);
        html.print(">");
        leftIcon.output(html);
        html.print("<div class=\"title\">%s", escape(title));
        for (UIImage icon : icons)
            icon.output(html);
        html.print("</div>");
        for (String[] item : items)
            html.print("<div>%s：%s</div>", escape(item[0]), escape(item[1]));
        if (operator.getSite() != null)
            html.print("<a href=\"%s\">%s</a>", escape(operator.getUrl()), escape(operator.getName() == null ? "选择" : operator.getName()));
        html.print("</div>");
    }
}
