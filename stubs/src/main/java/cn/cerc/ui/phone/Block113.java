package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;

/** Stand-in for the framework's Block113 (outside code): a labelled input. */
public class Block113 extends UIComponent {
    private final UILabel label = new UILabel();
    private final PhoneInput input = new PhoneInput();

    public Block113(UIComponent owner) {
        super(owner);
    }

    public UILabel getLabel() {
        return label;
    }

    public PhoneInput getInput() {
        return input;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block113\"");
        outputPropertys(html);
        html.print(">");
        label.output(html);
        input.output(html);
        html.print("</div>");
    }
}
