package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;

/** Stand-in for the framework's Block603 (outside code): a picture. */
public class Block603 extends UIComponent {
    private final UIImage image = new UIImage();

    public Block603(UIComponent owner) {
        super(owner);
    }

    public UIImage getImage() {
        return image;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block603\"");
        outputPropertys(html);
        html.print(">");
        image.output(html);
        html.print("</div>");
    }
}
