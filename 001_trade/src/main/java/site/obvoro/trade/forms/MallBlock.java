/*
 * Renders a product card as HTML. Setters store the title, the right text, small icons and
 * caption–value lines. output writes them, escaped, inside a mallBlock div, with an optional left
 * icon block and a title that becomes a link once the operator has a site. Nothing is written
 * while the component is hidden.
 */
package site.obvoro.trade.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIImage;

/**
 * 商城商品卡片：左侧商品图标，标题（品名规格）与其后的小图标（说明、赠品），右上角文字（如“进货”），
 * 下列各行“名称：数值”，标题连到 getOperator 所设的链接
 */
public class MallBlock extends UIComponent {
    private final UIImage leftIcon = new UIImage();
    private final List<UIImage> icons = new ArrayList<>();
    /**
     * Each entry is a pair {caption, value}, printed as "caption：value".
     */
    private final List<String[]> items = new ArrayList<>();
    private final UrlRecord operator = new UrlRecord();
    private String title = "";
    private String rightText = "";

    public MallBlock(UIComponent owner) {
        super(owner);
    }

    public UIImage getLeftIcon() {
        return leftIcon;
    }

    public UrlRecord getOperator() {
        return operator;
    }

    public MallBlock addIcon(UIImage icon) {
        icons.add(icon);
        return this;
    }

    public MallBlock setTitle(String title) {
        this.title = title;
        return this;
    }

    public MallBlock setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public MallBlock add(String caption, String value) {
        items.add(new String[]{caption, value});
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"mallBlock\"");
        outputPropertys(html);
        html.print(">");
        // The left icon block is written only when its src is set and not empty.
        if (leftIcon.getSrc() != null && !"".equals(leftIcon.getSrc())) {
            html.print("<div class=\"leftIcon\">");
            leftIcon.output(html);
            html.print("</div>");
        }
        html.print("<div class=\"content\"><div class=\"title\">");
        // The title links to the operator's URL only when a site was set. The URL and the title
        // are both escaped.
        if (operator.getSite() != null)
            html.print("<a href=\"%s\">%s</a>", escape(operator.getUrl()), escape(title));
        else
            html.print("%s", escape(title));
        for (UIImage icon : icons)
            icon.output(html);
        // The right text span is left out when the text is empty.
        if (!"".equals(rightText))
            html.print("<span class=\"rightText\">%s</span>", escape(rightText));
        html.print("</div>");
        for (String[] item : items)
            html.print("<div>%s：%s</div>", escape(item[0]), escape(item[1]));
        html.print("</div></div>");
    }
}
