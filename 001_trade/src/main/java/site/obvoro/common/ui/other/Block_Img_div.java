/*
 * Renders an image followed by rows that are either plain text or buttons that run a script. Each
 * row is stored as a two-element array of text and onclick, where a null onclick marks plain text.
 * Rows print in the order added, after the image.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片与其下的若干行文字或按钮
 */
public class Block_Img_div extends UIComponent {
    /**
     * Created without an owner argument; output writes it explicitly, so it always comes before
     * the rows.
     */
    private final UIImage image = new UIImage();
    private final List<String[]> blocks = new ArrayList<>();

    public Block_Img_div(UIComponent owner) {
        super(owner);
        setCssClass("block_img_div");
    }

    public UIImage getImage() {
        return image;
    }

    /**
     * 加入一行文字
     */
    public Block_Img_div addBlock(String text) {
        blocks.add(new String[] { text, null });
        return this;
    }

    /**
     * 加入一个按钮，点击时执行所给脚本
     */
    public Block_Img_div addBlock(String text, String onclick) {
        blocks.add(new String[] { text, onclick });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        html.println(">");
        image.output(html);
        for (String[] item : blocks) {
            // A null second element means plain text, so passing a null script to the two-argument
            // overload also gives a text row.
            if (item[1] == null)
                html.println("<div>%s</div>", escape(item[0]));
            else
                html.println("<div><button type=\"button\" onclick=\"%s\">%s</button></div>", escape(item[1]),
                        escape(item[0]));
        }
        html.println("</div>");
    }

}
